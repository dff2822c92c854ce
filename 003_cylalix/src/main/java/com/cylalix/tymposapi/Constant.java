/*
 * Nested classes group integer codes for working keys, MAC algorithm choice, and encrypt or
 * decrypt mode.
 */
package com.cylalix.tymposapi;

public class Constant {
    
	public static class WorkingKey{
		public static final int TDK = 2;
		public static final int PIK = 3;
		public static final int MAK = 4;
	}
    
	public static class MacAlgorithm{
	    public static final int UNION = 0;
	    public static final int X99 = 1;
	    public static final int X919 = 2;
	}
	
	public static class EncryptMode{
		/**
		 * Zero encrypts and one decrypts, matching how the mode parameter of encryptData is
		 * documented.
		 */
		public static final int ENCRYPT = 0;
		public static final int DECRYPT = 1;
	}
}

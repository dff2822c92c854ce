/*
 * Holds the fields of one card or code transaction slip as plain strings. They are filled either
 * by one of two full constructors or one by one through setters. No value is checked, parsed or
 * formatted, so amounts, dates and codes keep whatever text the caller passes in. Any field not
 * supplied stays null.
 */
package com.cylalix.device.facade;

/**
 * Mutable bean with a no-argument constructor and a getter/setter pair for every field, so it can
 * be filled step by step after construction.
 */
public class SalesSlip {
	private String merchantName;
	/**
	 * Only the second full constructor or the setter fills merchantCode; the first full
	 * constructor and the no-argument constructor leave it null.
	 */
	private String merchantCode;
	/**
	 * Like merchantCode, bankCode is set only by the 22-argument constructor or its setter.
	 */
	private String bankCode;
	private String merchantNo;
	private String terminalNo;
	private String operatorNo;
	private String cardNo;
	/**
	 * 发卡机构代码
	 */
	private String creditCompanyCode;
	/**
	 * 44域
	 */
	private String data44;
	/**
	 * All trade fields below are free-form strings; nothing here enforces a date, time, amount or
	 * card format.
	 */
	private String transactionType;
	private String cardValidThru;
	private String batchNo;
	private String voucherNo;
	private String authorizeNo;
	/**
	 * Trade time and trade date are kept as separate strings and are never combined or validated
	 * here.
	 */
	private String tradeTime;
	private String tradeDate;
	private String referenceNo;
	/**
	 * The amount is text, so its unit and decimal layout are up to the caller.
	 */
	private String tradeAmount;
	/**
	 * IC卡55域
	 */
	private String icData55;
	private String barCode;
	/**
	 * The field name starts with capitals, which is why its setter can assign it without "this.".
	 */
	private String QRCode;
	private String currencyType;
	private String additionalData;

	/**
	 * Leaves every field null.
	 */
	public SalesSlip() {
		super();
	}

	/**
	 * This 21-argument form takes data44 in seventh position and leaves bankCode and merchantCode
	 * null.
	 */
	public SalesSlip(String merchantName, String merchantNo,
			String terminalNo, String operatorNo, String cardNo,
			String creditCompanyCode, String data44, String transactionType,
			String cardValidThru, String batchNo, String voucherNo,
			String authorizeNo, String tradeTime, String tradeDate,
			String referenceNo, String tradeAmount, String icData55,String barCode,String QRCode,String currencyType,String additionalData) {
		super();
		this.merchantName = merchantName;
		this.merchantNo = merchantNo;
		this.terminalNo = terminalNo;
		this.operatorNo = operatorNo;
		this.cardNo = cardNo;
		this.creditCompanyCode = creditCompanyCode;
		this.data44 = data44;
		this.transactionType = transactionType;
		this.cardValidThru = cardValidThru;
		this.batchNo = batchNo;
		this.voucherNo = voucherNo;
		this.authorizeNo = authorizeNo;
		this.tradeTime = tradeTime;
		this.tradeDate = tradeDate;
		this.referenceNo = referenceNo;
		this.tradeAmount = tradeAmount;
		this.icData55 = icData55;
		this.barCode=barCode;
		this.QRCode=QRCode;
		this.currencyType=currencyType;
		this.additionalData=additionalData;
	}

	/**
	 * This 22-argument form takes bankCode then merchantCode where the other takes data44, so
	 * data44 stays null. Both of its new values are Strings, so swapping them at a call site still
	 * compiles.
	 */
	public SalesSlip(String merchantName, String merchantNo,
			String terminalNo, String operatorNo, String cardNo,
			String creditCompanyCode, String bankCode,String merchantCode, String transactionType,
			String cardValidThru, String batchNo, String voucherNo,
			String authorizeNo, String tradeTime, String tradeDate,
			String referenceNo, String tradeAmount, String icData55,String barCode,String QRCode,String currencyType,String additionalData) {
		super();
		this.merchantName = merchantName;
		this.merchantNo = merchantNo;
		this.terminalNo = terminalNo;
		this.operatorNo = operatorNo;
		this.cardNo = cardNo;
		this.creditCompanyCode = creditCompanyCode;
		this.transactionType = transactionType;
		this.cardValidThru = cardValidThru;
		this.batchNo = batchNo;
		this.voucherNo = voucherNo;
		this.authorizeNo = authorizeNo;
		this.tradeTime = tradeTime;
		this.tradeDate = tradeDate;
		this.referenceNo = referenceNo;
		this.tradeAmount = tradeAmount;
		this.icData55 = icData55;
		this.barCode=barCode;
		this.QRCode=QRCode;
		this.currencyType=currencyType;
		this.additionalData=additionalData;
		// These two assignments are what set this constructor apart from the 21-argument one.
		this.bankCode=bankCode;
		this.merchantCode=merchantCode;
	}

	public String getMerchantName() {
		return merchantName;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public String getMerchantNo() {
		return merchantNo;
	}

	public void setMerchantNo(String merchantNo) {
		this.merchantNo = merchantNo;
	}

	public String getTerminalNo() {
		return terminalNo;
	}

	public void setTerminalNo(String terminalNo) {
		this.terminalNo = terminalNo;
	}

	public String getOperatorNo() {
		return operatorNo;
	}

	public void setOperatorNo(String operatorNo) {
		this.operatorNo = operatorNo;
	}

	public String getCardNo() {
		return cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public String getCreditCompanyCode() {
		return creditCompanyCode;
	}

	public void setCreditCompanyCode(String creditCompanyCode) {
		this.creditCompanyCode = creditCompanyCode;
	}

	public String getData44() {
		return data44;
	}

	public void setData44(String data44) {
		this.data44 = data44;
	}

	public String getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(String transactionType) {
		this.transactionType = transactionType;
	}

	public String getCardValidThru() {
		return cardValidThru;
	}

	public void setCardValidThru(String cardValidThru) {
		this.cardValidThru = cardValidThru;
	}

	public String getBatchNo() {
		return batchNo;
	}

	public void setBatchNo(String batchNo) {
		this.batchNo = batchNo;
	}

	public String getVoucherNo() {
		return voucherNo;
	}

	public void setVoucherNo(String voucherNo) {
		this.voucherNo = voucherNo;
	}

	public String getAuthorizeNo() {
		return authorizeNo;
	}

	public void setAuthorizeNo(String authorizeNo) {
		this.authorizeNo = authorizeNo;
	}

	public String getTradeTime() {
		return tradeTime;
	}

	public void setTradeTime(String tradeTime) {
		this.tradeTime = tradeTime;
	}

	public String getTradeDate() {
		return tradeDate;
	}

	public void setTradeDate(String tradeDate) {
		this.tradeDate = tradeDate;
	}

	public String getReferenceNo() {
		return referenceNo;
	}

	public void setReferenceNo(String referenceNo) {
		this.referenceNo = referenceNo;
	}

	public String getTradeAmount() {
		return tradeAmount;
	}

	public void setTradeAmount(String tradeAmount) {
		this.tradeAmount = tradeAmount;
	}

	public String getIcData55() {
		return icData55;
	}

	public void setIcData55(String icData55) {
		this.icData55 = icData55;
	}

	public String getBarCode() {
		return barCode;
	}

	public void setBarCode(String barCode) {
		this.barCode = barCode;
	}

	public String getQRCode() {
		return QRCode;
	}

	/**
	 * The parameter differs in case from the field, so the plain assignment targets the field and
	 * not the parameter.
	 */
	public void setQRCode(String qRCode) {
		QRCode = qRCode;
	}

	public String getCurrencyType() {
		return currencyType;
	}

	public void setCurrencyType(String currencyType) {
		this.currencyType = currencyType;
	}

	public String getAdditionalData() {
		return additionalData;
	}

	public void setAdditionalData(String additionalData) {
		this.additionalData = additionalData;
	}

	public String getBankCode() {
		return bankCode;
	}

	public void setBankCode(String bankCode) {
		this.bankCode = bankCode;
	}

	public String getMerchantCode() {
		return merchantCode;
	}

	public void setMerchantCode(String merchantCode) {
		this.merchantCode = merchantCode;
	}
	
}

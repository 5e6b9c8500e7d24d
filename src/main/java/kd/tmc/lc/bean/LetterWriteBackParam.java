/*
 * Carries one pay-bill write-back request for a letter of credit as plain mutable fields with
 * getters and setters. LetterWriteBackHelper.getParamList fills one instance per incoming map, and
 * the helper then reads it to check the letter and to add or remove the matching billentry row.
 */
package kd.tmc.lc.bean;

import java.math.BigDecimal;
import java.util.Date;

/**
 * @ClassName LetterWriteBackParam
 * <p>
 * @Description 付款单回写参数 所包含的字段不全 只包括信用证模块使用的产品
 * <p>
 */
public class LetterWriteBackParam {

    /**
     * Compared with PayBillWriteBackOperateEnum.PAYVALIDATE in validataLetterStatus; on a match a
     * closed letter is also accepted and the pay-validate message text is used.
     */
    private String operate;

    /**
     * Required when adding a row; matched against each entry's e_billid when rows are added or
     * removed.
     */
    private Long payBillId;

    private String payBillNo;

    private BigDecimal amount;
    
    private Date bizDate;
    
    private Long sourceBillId;
    
    private Long currencypk;
    
    /**
     * Required by both updateLetterEntryBill and validataLetterStatus, and passed into most of the
     * latter's error messages.
     */
    private String settletNumber;

    /**
     * Must be non-null, and must equal the letter's org id whenever the letter has an org.
     */
    private Long payerId;
    
    /**
     * Must be non-null, and must equal the letter's bank id whenever the letter has a bank.
     */
    private Long payBankId;
    
    /**
     * Must equal the letter's benefitertype exactly; payee is compared with benefiterother after
     * trimming, with null counting as empty.
     */
    private String payeeType;

    private String payee;

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public Long getPayBillId() {
        return payBillId;
    }

    public void setPayBillId(Long payBillId) {
        this.payBillId = payBillId;
    }

    public String getPayBillNo() {
        return payBillNo;
    }

    public void setPayBillNo(String payBillNo) {
        this.payBillNo = payBillNo;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public Long getCurrencypk() {
        return currencypk;
    }

    public void setCurrencypk(Long currencypk) {
        this.currencypk = currencypk;
    }

    public String getSettletNumber() {
        return settletNumber;
    }

    public void setSettletNumber(String settletNumber) {
        this.settletNumber = settletNumber;
    }

    public Long getPayerId() {
        return payerId;
    }

    public void setPayerId(Long payerId) {
        this.payerId = payerId;
    }

    public Long getPayBankId() {
        return payBankId;
    }

    public void setPayBankId(Long payBankId) {
        this.payBankId = payBankId;
    }

    public String getPayeeType() {
        return payeeType;
    }

    public void setPayeeType(String payeeType) {
        this.payeeType = payeeType;
    }

    public String getPayee() {
        return payee;
    }

    public void setPayee(String payee) {
        this.payee = payee;
    }
    
    
}

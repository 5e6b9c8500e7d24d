/*
 * Holds the localized message templates for the letter-of-credit microservice: open-letter
 * write-back checks, presentation-to-receipt checks and forfaiting receipt checks. Each constant
 * wraps a LangBridge that pairs a default Chinese text with a resource ID under one shared project
 * tag. Callers pick a constant and call loadKDString, with format arguments when the template has
 * placeholders, to get the message for the current language.
 */
package kd.tmc.lc.resource;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * lc微服务多语枚举。
 *
 */
public enum LcMseResourceEnum {

    /** 信用证开证处理[%s]正在更新中，请稍后重试。*/
    LetterWriteBackHelper_0(new LangBridge("信用证开证处理[%s]正在更新中，请稍后重试。", "LetterWriteBackHelper_0")),

    /** 关联付款处理*/
    LetterWriteBackHelper_1(new LangBridge("关联付款处理", "LetterWriteBackHelper_1")),

    /** 确认付款*/
    LetterWriteBackHelper_2(new LangBridge("确认付款", "LetterWriteBackHelper_2")),

    /** 开证处理异常：付款处理返回的信用证号为空，请检查付款处理结算号。*/
    LetterWriteBackHelper_3(new LangBridge("开证处理异常：付款处理返回的信用证号为空，请检查付款处理结算号。", "LetterWriteBackHelper_3")),

    /** 开证处理异常：付款处理返回的信用证号为[%s]，不存在开证处理单，请检查。*/
    LetterWriteBackHelper_4(new LangBridge("开证处理异常：付款处理返回的信用证号为[%s]，不存在开证处理单，请检查。", "LetterWriteBackHelper_4")),

    /** 开证处理异常：开证处理单[%s]是付款处理单开立，不允许重新关联付款，请检查。*/
    LetterWriteBackHelper_5(new LangBridge("开证处理异常：开证处理单[%s]是付款处理单开立，不允许重新关联付款，请检查。", "LetterWriteBackHelper_5")),
    
    /** 开证处理异常：开证处理单[%1$s]的单据状态已审核才允许%2$s，请检查。*/
    LetterWriteBackHelper_6(new LangBridge("开证处理异常：开证处理单[%1$s]的单据状态已审核才允许%2$s，请检查。", "LetterWriteBackHelper_6")),
    
    /** 开证处理异常：开证处理单[%s]的信用证状态已登记才允许关联付款，请检查。*/
    LetterWriteBackHelper_7(new LangBridge("开证处理异常：开证处理单[%s]的信用证状态已登记才允许关联付款，请检查。", "LetterWriteBackHelper_7")),
    
    /** 开证处理异常：开证处理单[%s]的信用证状态已登记或已闭卷才允许确认付款，请检查。*/
    LetterWriteBackHelper_8(new LangBridge("开证处理异常：开证处理单[%s]的信用证状态已登记或已闭卷才允许确认付款，请检查。", "LetterWriteBackHelper_8")),
    
    /** 开证处理异常：开证处理单[%1$s]的交易渠道为银企直联且直联交易状态为交易成功才允许%2$s，请检查。*/
    LetterWriteBackHelper_9(new LangBridge("开证处理异常：开证处理单[%1$s]的交易渠道为银企直联且直联交易状态为交易成功才允许%2$s，请检查。", "LetterWriteBackHelper_9")),
    
    /** 开证处理异常：开证处理单[%1$s]的开证人[%2$s]和付款处理的付款人不一致，请检查。*/
    LetterWriteBackHelper_10(new LangBridge("开证处理异常：开证处理单[%1$s]的开证人[%2$s]和付款处理的付款人不一致，请检查。", "LetterWriteBackHelper_10")),
    
    /** 开证处理异常：开证处理单[%1$s]的开证行[%2$s]和付款处理的付款银行不一致，请检查。*/
    LetterWriteBackHelper_11(new LangBridge("开证处理异常：开证处理单[%1$s]的开证行[%2$s]和付款处理的付款银行不一致，请检查。", "LetterWriteBackHelper_11")),
    
    /** 开证处理异常：开证处理单[%1$s]的受益人[%2$s]和付款处理的收款人不一致，请检查。*/
    LetterWriteBackHelper_12(new LangBridge("开证处理异常：开证处理单[%1$s]的受益人[%2$s]和付款处理的收款人不一致，请检查。", "LetterWriteBackHelper_12")),
    
    /** 开证处理异常：开证处理单[%s]的币种和付款处理单不一致，请检查。*/
    LetterCreditOpenService_0(new LangBridge("开证处理异常：开证处理单[%s]的币种和付款处理单不一致，请检查。", "LetterCreditOpenService_0")),
    
    /** 开证处理异常：开证处理[%1$s]关联的付款单的付款总金额不能大于开证金额，剩余金额为[%2$s]，请检查。*/
    LetterCreditOpenService_1(new LangBridge("开证处理异常：开证处理[%1$s]关联的付款单的付款总金额不能大于开证金额，剩余金额为[%2$s]，请检查。", "LetterCreditOpenService_1")),

    /** 开证处理数据校验异常。*/
    LetterCreditOpenService_2(new LangBridge("开证处理数据校验异常。", "LetterCreditOpenService_2")),

    /** 开证处理数据校验接口参数为空，请检查。*/
    LetterCreditOpenService_3(new LangBridge("开证处理数据校验接口参数为空，请检查。", "LetterCreditOpenService_3")),

    /** 开证处理反写异常：%s*/
    LetterCreditOpenService_4(new LangBridge("开证处理反写异常：%s", "LetterCreditOpenService_4")),
    /**
     * Takes no placeholders, so callers use the no-argument loadKDString; format arguments passed
     * to it would be ignored.
     */
    LetterWriteBackHelper_13(new LangBridge("开证处理异常：付款处理单反写参数中付款单内码或结算号为空，请检查。", "LetterWriteBackHelper_13")),
    /** 开证处理异常：开证处理关联的付款单金额[%1$s]不能大于开证金额[%2$s]，请检查。*/
    LetterWriteBackHelper_14(new LangBridge("开证处理异常：开证处理关联的付款单金额[%1$s]不能大于开证金额[%2$s]，请检查。", "LetterWriteBackHelper_14")),

    /** 交单处理[%s]的单据状态为已审核，才能关联生成收款单。*/
    PresentWritebackHelper_0(new LangBridge("交单处理[%s]的单据状态为已审核，才能关联生成收款单。","PresentWritebackHelper_0")),
    /** 交单处理[%s]的交单状态为交单已确认，才能关联生成收款单。*/
    PresentWritebackHelper_1(new LangBridge("交单处理[%s]的交单状态为交单已确认，才能关联生成收款单。","PresentWritebackHelper_1")),
    /** 交单处理[%s]的对方处理方式非拒付，才能关联生成收款单。*/
    PresentWritebackHelper_2(new LangBridge("交单处理[%s]的对方处理方式非拒付，才能关联生成收款单。","PresentWritebackHelper_2")),
    /** 交单处理[%s]为初始化数据，不允许关联生成收款单。*/
    PresentWritebackHelper_3(new LangBridge("交单处理[%s]为初始化数据，不允许关联生成收款单。","PresentWritebackHelper_3")),
    /** 参数选择为“交单做收款确认”，不允许关联生成收款单。*/
    PresentWritebackHelper_4(new LangBridge("参数选择为“交单做收款确认”，不允许关联生成收款单。","PresentWritebackHelper_4")),
    /** 交单处理[%s]手动收款确认过，不允许关联生成收款单。*/
    PresentWritebackHelper_5(new LangBridge("交单处理[%s]手动收款确认过，不允许关联生成收款单。","PresentWritebackHelper_5")),
    /** 交单处理[%s]已经关联了福费廷的交单，不允许关联生成收款单。*/
    PresentWritebackHelper_6(new LangBridge("交单处理[%s]已经关联了福费廷的交单，不允许关联生成收款单。","PresentWritebackHelper_6")),
    /** 信用证交单处理[%s]正在更新中，请稍后重试。*/
    PresentWritebackHelper_7(new LangBridge("信用证交单处理[%s]正在更新中，请稍后重试。","PresentWritebackHelper_7")),
    /** 交单关联的收证处理[%s]的信用证状态为“已闭卷”，不允许取消收款。*/
    PresentWritebackHelper_8(new LangBridge("交单关联的收证处理[%s]的信用证状态为“已闭卷”，不允许取消收款。","PresentWritebackHelper_8")),
    /** 收款币种与交单处理的币种不一致，请检查。*/
    PresentWritebackHelper_9(new LangBridge("收款币种与交单处理的币种不一致，请检查。","PresentWritebackHelper_9")),
    /** 收款处理关联的交单编号[%1$s]和结算号[%2$s]不一致，请检查。*/
    PresentWritebackHelper_10(new LangBridge("收款处理关联的交单编号[%1$s]和结算号[%2$s]不一致，请检查。","PresentWritebackHelper_10")),
    /** 收款处理结算号为空，请检查。*/
    PresentWritebackHelper_11(new LangBridge("收款处理结算号为空，请检查。","PresentWritebackHelper_11")),


    /** 福费廷[%s]的单据状态已审核才能生成收款单。*/
    ForfaitingWriteBackRecService_0(new LangBridge("福费廷[%s]的单据状态已审核才能生成收款单。", "ForfaitingWriteBackRecService_0")),
    /** 福费廷[%s]的交单对方处理方式非拒付才能生成收款单。*/
    ForfaitingWriteBackRecService_1(new LangBridge("福费廷[%s]的交单对方处理方式非拒付才能生成收款单。", "ForfaitingWriteBackRecService_1"));

    /**
     * Assigned once per constant by the constructor; both loadKDString methods read the template
     * through it.
     */
    private LangBridge bridge;

    /**
     * Each constant supplies its own bridge, so adding a message means adding one constant with a
     * new LangBridge and no other change here.
     */
    LcMseResourceEnum(LangBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * Returns the template unformatted, so placeholders such as [%s] stay literal; suits constants
     * whose text has none.
     */
    public String loadKDString() {
        return this.bridge.loadKDString();
    }

    /**
     * Fills the loaded template with String.format, so arguments must match its placeholders by
     * order or by position. For example, LetterWriteBackHelper_6 uses %1$s for the bill number and
     * %2$s for the action name, so two arguments are needed. Too few arguments throw
     * MissingFormatArgumentException, surplus ones are ignored, and a null argument prints as
     * "null". The placeholders come from the localized text, so every translation must keep the
     * same specifiers.
     */
    public String loadKDString(Object... obj) {
        return String.format(this.bridge.loadKDString(), obj);
    }

    /**
     * Private, so only this enum creates bridges, and each of them is tied to the same project
     * tag.
     */
    private static class LangBridge extends MultiLangEnumBridge {
        /**
         * One tag shared by every constant, so all resource IDs here resolve within the same
         * project scope.
         */
        private static final String TMC_LC_MSERVICE = "tmc-lc-mservice";

        /**
         * The description is the default text and the resourceID is the lookup key; in every
         * constant above, the key equals the constant's own name. Both are passed to the
         * superclass together with the fixed project tag.
         */
        public LangBridge(String description, String resourceID) {
            super(description, resourceID, LangBridge.TMC_LC_MSERVICE);
        }
    }

}

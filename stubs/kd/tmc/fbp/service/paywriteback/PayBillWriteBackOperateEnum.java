package kd.tmc.fbp.service.paywriteback;

import java.util.Arrays;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * Stand-in for the treasury base layer, not its real code: the operations of a pay bill that are
 * written back; the validations end in "Validate".
 */
public enum PayBillWriteBackOperateEnum {
    SAVE("save", "Save"),
    SUBMIT("submit", "Submit"),
    PAY("pay", "Pay"),
    CANCELPAY("cancelPay", "Cancel pay"),
    DELETE("delete", "Delete"),
    CHARGEBACK("chargeback", "Chargeback"),
    REFUND("refund", "Refund"),
    RENOTE("renote", "Renote"),
    CANCELREFUND("cancelRefund", "Cancel refund"),
    CANCELRENOTE("cancelRenote", "Cancel renote"),
    SAVEVALIDATE("saveValidate", "Save"),
    SUBMITVALIDATE("submitValidate", "Submit"),
    AUDITVALIDATE("auditValidate", "Audit"),
    PAYVALIDATE("payValidate", "Pay"),
    CANCELPAYVALIDATE("cancelPayValidate", "Cancel pay");

    private final String value;

    private final String name;

    PayBillWriteBackOperateEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public MultiLangEnumBridge getBridge() {
        return new MultiLangEnumBridge(name, "PayBillWriteBackOperateEnum_" + value, "tmc-fbp-service");
    }

    /**
     * The operation of that value, or null.
     */
    public static PayBillWriteBackOperateEnum getByValue(String value) {
        return Arrays.stream(values()).filter(operate -> operate.value.equals(value)).findFirst().orElse(null);
    }

    public static boolean isRefundOrRenote(String value) {
        return REFUND.value.equals(value) || RENOTE.value.equals(value);
    }
}

package kd.tmc.lc.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.HostStart;
import kd.tmc.fbp.service.AbstractWriteBackService;

/**
 * Each test starts on a fresh store holding the host's bills.
 */
abstract class ServiceTestSupport {

    HostStart host;

    @BeforeEach
    void storeBills() {
        MemoryStore.clear();
        host = new HostStart();
    }

    static DynamicObject stored(DynamicObject bill) {
        return MemoryStore.load((Long) bill.getPkValue());
    }

    /**
     * Sets these values on the stored bill, as a user's edit would.
     */
    static void update(DynamicObject bill, Object... values) {
        DynamicObject storedBill = stored(bill);
        for (int i = 0; i < values.length; i += 2) {
            storedBill.set((String) values[i], values[i + 1]);
        }
        HostStart.store(storedBill);
    }

    /**
     * The host's parameters of this operation of the bill, with these values put over them.
     */
    static List<Map<String, Object>> params(String operate, DynamicObject bill, Object... values) {
        List<Map<String, Object>> params = HostStart.params(operate, bill);
        for (int i = 0; i < values.length; i += 2) {
            params.get(0).put((String) values[i], values[i + 1]);
        }
        return params;
    }

    /**
     * Writes back the bill's save, then stores the bill, as the host does.
     */
    static DynamicObject saved(AbstractWriteBackService<?> service, DynamicObject bill) {
        assertTrue(service.execute(params("save", bill)).isSuccess());
        return HostStart.store(bill);
    }

    static List<String> errors(OperationResult result) {
        return result.getValidateResult().getValidateErrors().stream()
                .flatMap(errors -> errors.getAllErrorInfo().stream()).map(error -> error.getMessage())
                .collect(Collectors.toList());
    }

    static void assertAmount(int expected, DynamicObject bill, String field) {
        assertEquals(0, BigDecimal.valueOf(expected).compareTo(stored(bill).getBigDecimal(field)),
                field + " is " + stored(bill).getBigDecimal(field));
    }
}

// Stand-in for the attendance base service's check result: success, messages and data.
package kd.wtc.wtbs.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BillResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;
    private String code;
    private List<String> message;
    private Object data;

    public static BillResponse success() {
        BillResponse response = new BillResponse();
        response.success = true;
        return response;
    }

    public static BillResponse success(Object data) {
        BillResponse response = success();
        response.data = data;
        return response;
    }

    public static BillResponse error(String code, List<String> message) {
        BillResponse response = new BillResponse();
        response.code = code;
        response.message = message;
        return response;
    }

    public static BillResponse error(String message) {
        List<String> messages = new ArrayList<>();
        messages.add(message);
        return error("", messages);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }

    public List<String> getMessage() {
        return message;
    }

    /** Adds a warning, kept also on a successful result. */
    public BillResponse addMessage(String text) {
        if (message == null) {
            message = new ArrayList<>();
        }
        message.add(text);
        return this;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String topErrMsg() {
        return message == null || message.isEmpty() ? "" : message.get(0);
    }

    @Override
    public String toString() {
        return "BillResponse{success=" + success + ", message=" + message + "}";
    }
}

package caltevex.smartrecycling.base.http;

import lombok.Data;

/** Every reply of the backend and the third party: {@code {"code":200,"msg":"…","data":…}}. */
@Data
public class HttpResult<T> {

    public static final int SUCCESS = 200;

    private int code;
    private String msg;
    private T data;

    public boolean isSuccess() {
        return code == SUCCESS;
    }
}

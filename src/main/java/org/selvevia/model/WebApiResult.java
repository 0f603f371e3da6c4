package org.selvevia.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What a web API answers: a code (0 is success), a message and data.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class WebApiResult {
    private int code;
    private String message;
    private Object data;

    public boolean success() {
        return code == 0;
    }
}

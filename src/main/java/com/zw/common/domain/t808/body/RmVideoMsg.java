/*
 * Wraps a raw byte array to be used as a message body.
 */
package com.zw.common.domain.t808.body;

import lombok.Data;

@Data
public class RmVideoMsg {
    private byte[] msg;
}

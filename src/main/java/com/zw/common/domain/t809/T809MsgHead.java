/*
 * Header with serial, message id and center id. The message id is read when a send finds no link.
 */
package com.zw.common.domain.t809;

import lombok.Data;

@Data
public class T809MsgHead {
    private Integer msgSN;
    private Integer msgID;
    private Integer msgGNSSCenterID;
}

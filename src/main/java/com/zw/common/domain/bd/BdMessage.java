/*
 * Plain holder for a parsed sentence id and its ordered list of fields.
 */
package com.zw.common.domain.bd;

import java.util.List;

import lombok.Data;

// 北斗语句: $msgId,fields...*校验
@Data
public class BdMessage {
    private String msgId;
    private List<String> fields;
}

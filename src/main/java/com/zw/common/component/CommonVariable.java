/*
 * Copies system.allowReceiveLevel into a static field through a setter that Spring injects. Code
 * without injection can then read it; it stays 0 until that injection happens.
 */
package com.zw.common.component;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class CommonVariable {

    // 数据接收级别: 2-禁止数据接入
    public static int ALLOW_RECEIVE_LEVEL;

    @Value("${system.allowReceiveLevel}")
    public void setAllowReceiveLevel(int level) {
        ALLOW_RECEIVE_LEVEL = level;
    }
}

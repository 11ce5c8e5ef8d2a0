/*
 * Feign client that posts messages to the 809 service, whose base URL comes from fegin.t809Url.
 */
package com.zw.fegin;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.message.Message;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

@FeignClient(name = "t809-service", url = "${fegin.t809Url}")
public interface FeginClient {

    // fastjson, like every other JSON the server writes
    default void sendMessageTo809(Message message) {
        sendJsonTo809(JSON.toJSONString(message));
    }

    /**
     * The Message is serialized before the call and posted to /t809/message as a JSON string body.
     */
    @PostMapping(value = "/t809/message", consumes = MediaType.APPLICATION_JSON_VALUE)
    void sendJsonTo809(@RequestBody String message);
}

/*
 * Receives callback POSTs at /callback/dolphin and fans them out to handlers. The JSON body's
 * "msg" array is bound to DolphinJobCallbackParam objects, and each message is passed, in array
 * order, to every injected DolphinCallbackHandler.
 */
package com.elrotec.dolphin.controller;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.elrotec.dolphin.config.Callback;
import com.elrotec.dolphin.domain.monitor.DolphinJobCallbackParam;
import com.elrotec.dolphin.service.DolphinCallbackHandler;
import com.elrotec.sso.annotation.Anonymous;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Anonymous
@Callback
@RequestMapping(value = "/callback")
public class CallbackController {

    private static final Logger logger = LoggerFactory.getLogger(CallbackController.class);

    /**
     * 可以有多个实现
     */
    @Autowired(required = false)
    List<DolphinCallbackHandler> callbackImpls = new ArrayList<>();

    @PostMapping(value = "/dolphin")
    public void dolphinCallback(@RequestBody String data) {
        logger.debug("dolphin 回调：{}", data);
        // The body must be a JSON object holding a "msg" array; each array element is bound to one
        // DolphinJobCallbackParam.
        JSONObject parse = JSON.parseObject(data, JSONObject.class);
        JSONArray jsonArray = parse.getJSONArray("msg");
        List<DolphinJobCallbackParam> list = jsonArray.toList(DolphinJobCallbackParam.class);
        list.forEach(this::processMsg);
    }

    void processMsg(DolphinJobCallbackParam msg) {
        for (DolphinCallbackHandler impl : callbackImpls) {
            // The per-handler catch means one handler's failure does not stop later handlers or
            // later messages; only the exception message is logged, not the stack trace.
            try {
                impl.onMessage(msg);
            } catch (Exception e) {
                logger.error("回调信息`{}`处理失败！: {}", msg, e.getMessage());
            }
        }
    }
}

/*
 * Single-method callback interface; each job callback parameter object reaches onMessage.
 */
package com.elrotec.dolphin.service;

import com.elrotec.dolphin.domain.monitor.DolphinJobCallbackParam;

public interface DolphinCallbackHandler {
    void onMessage(DolphinJobCallbackParam param);
}

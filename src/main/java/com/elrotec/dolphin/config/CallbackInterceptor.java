/*
 * Rejects requests to controller endpoints marked with Callback, on the method or on its declaring
 * class, unless the "secret" request header equals the configured callback secret. A failed check
 * answers 401 and stops the request, while handlers that are not controller methods pass
 * unchecked.
 */
package com.elrotec.dolphin.config;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

@Component
public class CallbackInterceptor implements HandlerInterceptor {

    /**
     * 回调功能秘钥
     */
    @Value("${odin.callback.secret:}")
    String secret;

    /**
     * 在控制器处理请求之前执行鉴权逻辑。
     * 如果控制器方法或类标注了Callback注解，则需要进行鉴权。
     * 鉴权通过比较请求头中的secret与预设的secret值来完成。
     * 如果鉴权失败，返回401未授权状态码。
     *
     * @param request  请求对象
     * @param response 响应对象
     * @param handler  处理器对象，这里指控制器方法
     * @return 如果鉴权成功返回true，否则返回false
     * @throws Exception 处理过程中可能抛出的异常
     */
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // 检查handler是否是处理器方法
        if (handler instanceof HandlerMethod handlerMethod) {
            // 获取处理器方法的Method对象
            Method method = handlerMethod.getMethod();
            // 尝试获取方法上的Callback注解
            Callback annotation = method.getAnnotation(Callback.class);
            // 如果方法上没有注解，尝试获取类上的注解
            annotation = annotation != null ? annotation : method.getDeclaringClass().getAnnotation(Callback.class);
            // 如果找到注解，进行鉴权检查
            if (annotation != null) {
                // 如果请求头中的secret为空或者与预设值不匹配，返回鉴权失败
                String provided = request.getHeader("secret");
                // An unset or empty secret fails every annotated request, so these endpoints stay
                // closed until odin.callback.secret is set; otherwise the UTF-8 bytes are compared
                // with MessageDigest.isEqual, so "abc" against "abcd" fails on length alone.
                if (secret == null || secret.isEmpty() || provided == null
                        || !MessageDigest.isEqual(provided.getBytes(StandardCharsets.UTF_8), secret.getBytes(StandardCharsets.UTF_8))) {
                    // Returning false tells Spring MVC the response is already handled, so the
                    // controller method is never invoked.
                    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    return false;
                }
            }
        }
        // 鉴权成功，允许请求继续执行
        return true;
    }
}

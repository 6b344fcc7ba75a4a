/*
 * Demo that scans this class's package for controllers through the shared ActionHandler. It then
 * sends four requests and prints each result, or "no such action" when no key matches.
 */
package cn.selronia.example;

import cn.selronia.action.ActionHandler;

import java.util.Map;
import java.util.Set;

public class ExampleApp {

    public static void main(String[] args) {
        ActionHandler handler = ActionHandler.me();
        handler.init(ExampleApp.class);
        request(handler, "user/login", Map.of("name", "alice"));
        // Name plus age fits the two-parameter login best, and "42" binds as the int 42.
        request(handler, "user/login", Map.of("name", "bob", "age", "42"));
        request(handler, "user/bye", Map.of("name", "alice"));
        request(handler, "user/unknown", Map.of());
    }

    private static void request(ActionHandler handler, String key, Map<String, Object> request) {
        Set<ActionHandler.Param> params = handler.getParm(request);
        // match returns null for an unknown key, hence the check before invoke.
        ActionHandler.MethodNode node = handler.match(key, params);
        System.out.println(key + " -> " + (node == null ? "no such action" : node.invoke(params)));
    }
}

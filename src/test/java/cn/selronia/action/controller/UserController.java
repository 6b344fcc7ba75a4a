/*
 * Test controller under the prefix user/. It covers two overloads on one key, two keys on one
 * method, primitive and nested-bean parameters, a void action, and non-public annotated methods.
 */
package cn.selronia.action.controller;

import cn.selronia.action.annotation.Action;
import cn.selronia.action.annotation.ActionController;

@ActionController("user/")
public class UserController {

    @Action("login")
    public String login(String name) {
        return "login " + name;
    }

    @Action("login")
    public String login(String name, String password) {
        return "login " + name + ":" + password;
    }

    @Action({"add", "new"})
    public String add(User user, int age) {
        return user.name + " " + age;
    }

    /**
     * Protected, yet expected to register as user/count.
     */
    @Action("count")
    protected long count(long total) {
        return total;
    }

    @Action("ping")
    public void ping() {
    }

    /**
     * Private, and expected to be left out of the keys.
     */
    @Action("secret")
    private String secret() {
        return "secret";
    }

    public static class User {
        public String name;
    }
}

/*
 * Sample controller for the demo: two login overloads on user/login, and one logout reachable as
 * user/logout or user/bye.
 */
package cn.selronia.example;

import cn.selronia.action.annotation.Action;
import cn.selronia.action.annotation.ActionController;

@ActionController("user/")
public class UserController {

    @Action("login")
    public String login(String name) {
        return "hello, " + name;
    }

    @Action("login")
    public String login(String name, int age) {
        return "hello, " + name + " (" + age + ")";
    }

    @Action({"logout", "bye"})
    public String logout(String name) {
        return "bye, " + name;
    }
}

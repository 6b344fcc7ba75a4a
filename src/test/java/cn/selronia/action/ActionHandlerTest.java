/*
 * Tests ActionHandler end to end. Controllers are registered either by scanning a class's package
 * or from a bean collection. A request object is then turned into a set of Params, a key plus
 * those Params is matched to a MethodNode, and that node is invoked. JUnit builds a new test
 * instance per method, so each test starts with an empty handler, and init runs before keys, match
 * or invoke.
 */
package cn.selronia.action;

import cn.selronia.action.ActionHandler.MethodNode;
import cn.selronia.action.ActionHandler.Param;
import cn.selronia.action.annotation.Action;
import cn.selronia.action.annotation.ActionController;
import cn.selronia.action.controller.UserController;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class ActionHandlerTest {
    /**
     * No user/secret, since the private action is expected to be skipped; the protected count
     * stays, and add and new both come from one method.
     */
    private static final Set<String> KEYS = Set.of("user/login", "user/add", "user/new", "user/count", "user/ping");

    private final ActionHandler handler = new ActionHandler();

    /**
     * The same Params choose the overload and then bind its arguments; a key with no match would
     * throw NullPointerException here.
     */
    private Object call(String key, Object request) {
        Set<Param> params = handler.getParm(request);
        return handler.match(key, params).invoke(params);
    }

    @Test
    void scansAndRegistersControllersOfThePackage() {
        // The scan starts from cn.selronia.action.controller, so the nested controllers of this
        // class, in cn.selronia.action, are not in KEYS.
        handler.init(UserController.class);
        assertEquals(KEYS, handler.keys());
        assertInstanceOf(UserController.class, handler.getBeans().iterator().next());
        assertEquals("login bob", call("user/login", Map.of("name", "bob")));
    }

    @Test
    void registersSpringBeansUnderPrefixedKeysLeavingPrivateMethodsOut() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("cn.selronia.action.controller")) {
            handler.init(context.getBeansWithAnnotation(ActionController.class).values());
        }
        assertEquals(KEYS, handler.keys());
        // One bean yields five keys, so each bean is expected once, not once per key.
        assertEquals(1, handler.getBeans().size());
        ActionHandler twoPrefixes = new ActionHandler();
        twoPrefixes.init(List.of(new TwoPrefixes()));
        // Each prefix is joined to each action value: 2 prefixes × 1 value = 2 keys.
        assertEquals(Set.of("a/x", "b/x"), twoPrefixes.keys());
    }

    @Test
    void skipsBeansWithoutActionController() {
        handler.init(List.of(new Object()));
        assertTrue(handler.keys().isEmpty());
    }

    @Test
    void rejectsNullBeansAndDuplicateActions() {
        assertEquals("beans is null", assertThrows(NullPointerException.class, () -> handler.init((List<Object>) null)).getMessage());
        // Two methods on one key with the same String parameter list make init throw an Error,
        // unlike the login overloads, whose parameter lists differ.
        Error error = assertThrows(Error.class, () -> handler.init(List.of(new Duplicate())));
        assertTrue(error.getMessage().endsWith(": 接口重复,请检查!"), error.getMessage());
    }

    @Test
    void readsRequests() {
        Param param = new Param("name", "bob");
        // A Map gives one Param per entry, a collection keeps only its Param elements, a lone
        // Param is wrapped, and any other value becomes args0.
        assertEquals(Set.of(param, new Param("age", 1)), handler.getParm(Map.of("name", "bob", "age", 1)));
        assertEquals(Set.of(param), handler.getParm(List.of(param, "not a param")));
        assertEquals(Set.of(param), handler.getParm(param));
        assertEquals(Set.of(new Param("args0", "bob")), handler.getParm("bob"));
        // A null request yields an empty set rather than null.
        assertTrue(handler.getParm(null).isEmpty());
    }

    @Test
    void matchesTheBestFittingOverload() {
        handler.init(List.of(new UserController()));
        assertEquals("login bob", call("user/login", Map.of("name", "bob")));
        // With both name and password present, the two-parameter overload wins.
        assertEquals("login bob:pw", call("user/login", Map.of("name", "bob", "password", "pw")));
        assertNull(handler.match("user/unknown", Set.of()));
        // A key alone finds the no-argument ping, whose void result comes back as null.
        assertNull(handler.match("user/ping").invoke());
    }

    @Test
    void bindsByIndexNameAndTypeConvertingOrDefaulting() {
        handler.init(List.of(new UserController()));
        Map<String, Object> user = Map.of("name", "bob");
        // The nested map becomes a User and the string "42" the int 42.
        assertEquals("bob 42", call("user/new", Map.of("user", user, "age", "42")));
        // A missing or null primitive gets its type's default, so age is 0.
        assertEquals("bob 0", call("user/add", Map.of("user", user)));
        // Integer 7 binds to the long parameter.
        assertEquals(7L, call("user/count", Map.of("total", 7)));
        Map<String, Object> nulls = new HashMap<>(Map.of("user", user));
        nulls.put("age", null);
        assertEquals("bob 0", call("user/add", nulls));
        // A Param with index 0 binds by position, even with a null value.
        assertEquals("login null", handler.match("user/login", Set.of()).invoke(new Param(0, "name", null)));
        // A Param whose name fits no parameter still fills the single one.
        assertEquals("login ann", handler.match("user/login", Set.of(new Param("name", ""))).invoke(new Param("other", "ann")));
        MethodNode login = handler.match("user/login", Set.of(new Param("name", ""), new Param("password", "")));
        // Indexed Params bind by position whatever their names, and raw values bind in order.
        assertEquals("login ann:pw", login.invoke(new Param(0, "a", "ann"), new Param(1, "b", "pw")));
        assertEquals("login ann:pw", login.invoke("ann", "pw"));
    }

    @ActionController({"a/", "b/"})
    public static class TwoPrefixes {
        @Action("x")
        public void x() {
        }
    }

    @ActionController
    public static class Duplicate {
        @Action("same")
        public void one(String name) {
        }

        @Action("same")
        public void two(String name) {
        }
    }
}

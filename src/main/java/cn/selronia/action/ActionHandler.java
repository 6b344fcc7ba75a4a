/*
 * Routes string keys to methods on controller objects and calls them with loosely matched
 * arguments. Initialization takes beans annotated with ActionController, either scanned or passed
 * in. For each Action method it builds a MethodNode and stores it in actionGroup under every key
 * formed from the controller and action values. A caller looks up a key with match, which scores
 * each node registered there against a set of Param values and returns the best one; getParm can
 * build that set from a map, collection or single object. The chosen node's invoke then fills each
 * declared argument by index, by type and name, by name or by type, and falls back to a default.
 */
package cn.selronia.action;

import cn.selronia.action.annotation.Action;
import cn.selronia.action.annotation.ActionController;
import cn.selronia.json.JsonUtil;
import cn.selronia.utils.ClassUtil;
import cn.selronia.utils.CollectUtil;
import cn.selronia.utils.ObjectUtil;
import cn.selronia.utils.clazz.MethodAccess;
import cn.hutool.core.lang.ClassScanner;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.annotation.AnnotationUtils;

public class ActionHandler {
    /**
     * Shared by every registration; supplies the declared parameter names that become each Param's
     * name, which matching and invoke rely on.
     */
    public static final DefaultParameterNameDiscoverer defaultParameterNameDiscoverer = new DefaultParameterNameDiscoverer();
    /**
     * Holds every bean passed to init(Collection), including ones skipped for lacking
     * ActionController; getBeans returns it live.
     */
    private final Collection<Object> beans = new ArrayList<>();
    /**
     * Maps each key to all nodes registered under it; one key holds several nodes when methods
     * with different parameter lists share it.
     */
    private final Map<String, Set<MethodNode>> actionGroup = new HashMap<>();

    public void init(Class<?> mainClass) {
        // The filter keeps only classes carrying ActionController, found through Spring's
        // annotation lookup, under mainClass's package.
        final ClassScanner classScanner = new ClassScanner(mainClass.getPackage().getName(), clazz -> Objects.nonNull(AnnotationUtils.findAnnotation(clazz, ActionController.class)));
        final Collection<Object> beans = new ArrayList<>();
        for (Class<?> clazz : classScanner.scan()) {
            ActionController controller = AnnotationUtils.findAnnotation(clazz, ActionController.class);
            if (null == controller)
                continue;
            // The constructor access is called with no arguments.
            beans.add(ClassUtil.getConstructorAccess(clazz).newInstance());
        }
        init(beans);
    }

    /**
     * Synchronized so concurrent registrations don't interleave their updates to beans and
     * actionGroup. It may run more than once, and nodes accumulate across calls.
     */
    public synchronized void init(Collection<Object> beans) {
        ObjectUtil.checkNotNull(beans, "beans is null");
        this.beans.addAll(beans);
        for (Object bean : beans) {
            Class<?> beanClass = bean.getClass();
            List<Method> methods = ClassUtil.getMethods(ClassUtil.getDeclaredMethods(beanClass), Modifier.PRIVATE);
            ActionController actionController = AnnotationUtils.findAnnotation(beanClass, ActionController.class);
            // Beans without ActionController stay in beans but register no actions.
            if (null == actionController)
                continue;
            String[] values_actionController = actionController.value();
            for (int i = 0; i < methods.size(); i++) {
                Method method = methods.get(i);
                Action action = AnnotationUtils.findAnnotation(method, Action.class);
                if (null != action) {
                    String[] values_action = action.value();
                    // With no controller values the action values are the keys as they are;
                    // otherwise each controller value is prefixed to each action value, e.g.
                    // controller {"user/"} and action {"get", "list"} give "user/get" and
                    // "user/list".
                    List<String> keys = values_actionController.length == 0 ? CollectUtil.listOf(values_action) : new ArrayList<>();
                    for (String value_actionController : values_actionController) {
                        for (String value_action : values_action) {
                            keys.add(value_actionController + value_action);
                        }
                    }
                    String methodName = method.getName();
                    Class<?>[] parameterTypes = method.getParameterTypes();
                    String[] parameterNames = defaultParameterNameDiscoverer.getParameterNames(method);
                    Param params[] = new Param[parameterTypes.length];
                    for (int index_ = 0; index_ < parameterTypes.length; index_++) {
                        Class<?> parameterType = parameterTypes[index_];
                        String parameterName = parameterNames[index_];
                        // Each Param records declared position, type and name, with the type's
                        // default from ObjectUtil as its value.
                        params[index_] = new Param(index_, parameterType, parameterName, ObjectUtil.defaultValue(parameterType));
                    }


                    MethodNode methodNode = new MethodNode(
                            params,
                            methodName,
                            !method.getReturnType().isAssignableFrom(void.class),
                            action,
                            bean
                    );
                    for (String key : keys) {
                        // getOrDefault does not store the new set, hence the put below.
                        Set<MethodNode> methodNodes = actionGroup.getOrDefault(key, new HashSet<>());
                        // MethodNode equality compares only the parameter set (types and names),
                        // so two methods under one key with the same parameter types and names
                        // clash even if their method names differ, and registration stops with an
                        // Error.
                        if (!methodNodes.add(methodNode)) {
                            throw new Error(beanClass.getSimpleName() + "." + key + "." + methodName + ": 接口重复,请检查!");
                        }
                        actionGroup.put(key, methodNodes);
                    }
                }
            }
        }
    }


    /**
     * Live view of actionGroup's keys that changes with later init calls.
     */
    public Set<String> keys() {
        return actionGroup.keySet();
    }

    public Collection<Object> getBeans() {
        return beans;
    }


    /**
     * Matches against an empty set, so a no-argument method scores 1 and a two-argument one scores
     * -2.
     */
    public MethodNode match(String key) {
        return match(key, new HashSet<>());
    }

    /**
     * Builds an argument set from a loose object: the Param elements of a collection, with others
     * dropped; one Param per map entry, named String.valueOf(key), with index -1; a lone Param as
     * it is; any other non-null object as "args0"; and an empty set for null. Because Param
     * equality ignores the value, map entries whose names and value classes agree collapse into
     * one.
     */
    public Set<Param> getParm(Object object) {
        Set<Param> params = new HashSet<>();
        if (object instanceof Collection) {
            for (Object o : (Collection) object) {
                if (o instanceof Param) {
                    params.add((Param) o);
                }
            }
        } else if (object instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) object;
            for (Object key : map.keySet()) {
                params.add(new Param(String.valueOf(key), map.get(key)));
            }
        } else if (object instanceof Param) {
            params.add((Param) object);
        } else if (null != object) {
            params.add(new Param("args0", object));
        }
        return params;
    }


    public MethodNode match(String key, Set<Param> params) {
        Set<MethodNode> methodNodes = actionGroup.get(key);
        double bestWeight = 0d;
        // An unknown key yields null rather than an exception.
        if (null == methodNodes) {
            return null;
        }
        MethodNode bestMethodNode = null;
        for (MethodNode methodNode : methodNodes) {
            double weight = methodNode.match(params);
            // The first node is taken whatever its weight; a later one replaces it only with a
            // strictly higher weight, so ties keep whichever the HashSet iterated first.
            if (null != bestMethodNode && !(weight > bestWeight)) {
                continue;
            }
            bestWeight = weight;
            bestMethodNode = methodNode;
        }
        return bestMethodNode;
    }


    /**
     * Describes one argument, declared or supplied; index is the declared position or -1, and
     * pClass is null when built from a null value.
     */
    public static class Param {
        private final int index;
        private final Class<?> pClass;
        private final Object value;
        private final String name;

        public Param(int index, Class<?> pClass, String name, Object value) {
            this.index = index;
            this.pClass = pClass;
            this.value = value;
            this.name = name;
        }

        public Param(int index, String name, Object value) {
            // The type comes from the value's runtime class, so a boxed Integer here never equals
            // a declared int parameter.
            this(index, null != value ? value.getClass() : null, name, value);
        }

        public Param(String name, Object value) {
            this(-1, name, value);
        }

        public Class<?> getpClass() {
            return pClass;
        }

        public Object getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        public int getIndex() {
            return index;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Param param = (Param) o;
            // Index and value are ignored, so a supplied Param equals a declared one when type and
            // name agree, which match's +3 and invoke's hash pass depend on.
            return Objects.equals(pClass, param.pClass) && Objects.equals(name, param.name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(pClass, name);
        }

        @Override
        public String toString() {
            return "{" +
                    "name:" + name +
                    ",value:" + value +
                    '}';
        }

    }

    /**
     * A registered method bound to its bean; equality on the parameter set is what lets init
     * detect duplicates under a key.
     */
    public static class MethodNode extends MethodAccess implements Matcher<Set<Param>, Double> {
        private final Set<Param> params;
        private final String methodName;
        private final Action action;
        private final Object bean;
        private final Integer index;
        private final boolean hasReturn;

        public MethodNode(Param[] params, String methodName, boolean hasReturn,
                          Action action,
                          Object bean) {
            super(bean);
            // The LinkedHashSet keeps the parameters in insertion order.
            this.params = CollectUtil.setOf(new LinkedHashSet<>(params.length), params);
            this.methodName = methodName;
            this.hasReturn = hasReturn;
            this.action = action;
            this.bean = bean;
            // Classes are placed by each Param's index to rebuild the signature, used once to look
            // up the method index that every invoke passes on.
            Class<?>[] classes = new Class[params.length];
            for (Param param : params) {
                classes[param.getIndex()] = param.getpClass();
            }
            this.index = getMethodAccess().getIndex(methodName, classes);
        }

        public String getMethodName() {
            return methodName;
        }

        public Action getAction() {
            return action;
        }

        public Object getBean() {
            return bean;
        }

        public Integer getIndex() {
            return index;
        }

        public Set<Param> getParams() {
            return params;
        }

        public boolean hasReturn() {
            return hasReturn;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            MethodNode that = (MethodNode) o;
            return Objects.equals(params, that.params);
        }

        @Override
        public int hashCode() {
            return Objects.hash(params);
        }



        // Scores how well the given params fit: equal param +3, same name +2, assignable type +1,
        // minus the difference in param count (a bonus of 1 when the counts are equal).
        @Override
        public Double match(final Set<Param> paramsThat) {
            final Set<Param> paramsThis = getParams();
            double weight = 0;
            // Counts differing by n cost n; equal counts instead add 1.
            double addweight = Math.abs(paramsThat.size() - getParams().size());
            if (addweight == 0) {
                addweight = -1;
            }
            weight -= addweight;
            // Example: declared (String name, int age) against map-built {name: String, age:
            // Integer} gives +1 for equal counts, +3 for name, and +2 for age, which matches only
            // by name, for a total of 6.
            for (Param paramThis : paramsThis) {
                Class<?> paramThisClass = paramThis.getpClass();
                String paramThisName = paramThis.getName();
                if (paramsThat.contains(paramThis)) {
                    weight += 3d;
                    continue;
                }
                if (paramsThat.stream().anyMatch(param -> param.getName().equals(paramThisName))) {
                    weight += 2d;
                    continue;
                }
                // Reached only when no supplied Param shares the name; supplied values with a null
                // type are skipped.
                if (paramsThat.stream().anyMatch(param -> null != param.getpClass() && paramThisClass.isAssignableFrom(param.getpClass()))) {
                    weight += 1d;
                }
            }
            return weight;
        }



        /**
         * Passes an empty argument array, for no-argument methods.
         */
        public Object invoke() {
            return invoke(index, new Object[0]);
        }

        public Object invoke(Object... args) {
            return invoke(index, args);
        }

        public Object invoke(Param... params) {
            return invoke(Arrays.asList(params));
        }

        /**
         * Fills args by declared position in up to five passes; each pass sees only parameters
         * still unfilled. Each pass iterates backwards so that remove(i) does not shift entries
         * not yet visited.
         */
        public Object invoke(Collection<Param> params) {
            Object[] args = new Object[getParams().size()];
            List<Param> params_ = new ArrayList<>(getParams());
            if (!params_.isEmpty()) {
                // Pass 1 matches by explicit index, so Params from getParm, with index -1, never
                // match here. A value whose class isn't assignable to the declared type goes
                // through JsonUtil.parse.
                Map<Integer, Param> paramIndexGroup = CollectUtil.toMap(params, Param::getIndex);
                for (int i = params_.size() - 1; i >= 0; i--) {
                    Param paramOrig = params_.get(i);
                    Param paramByIndex = paramIndexGroup.get(paramOrig.getIndex());
                    if (null != paramByIndex) {
                        args[paramOrig.getIndex()] = null != paramByIndex.getpClass() && paramOrig.getpClass().isAssignableFrom(paramByIndex.getpClass()) ? paramByIndex.getValue() : JsonUtil.parse(paramByIndex.getValue(), paramOrig.getpClass());
                        params_.remove(i);
                    }
                }
            }
            if (!params_.isEmpty()) {
                // Pass 2 matches by hashCode, which covers type and name together, and uses the
                // value unconverted.
                Map<Integer, Param> paramHashGroup = CollectUtil.toMap(params, Param::hashCode);
                for (int i = params_.size() - 1; i >= 0; i--) {
                    Param paramOrig = params_.get(i);
                    Param paramByHash = paramHashGroup.get(paramOrig.hashCode());
                    if (null != paramByHash) {
                        args[paramOrig.getIndex()] = paramByHash.getValue();
                        params_.remove(i);
                    }
                }
            }
            if (!params_.isEmpty()) {
                // Pass 3 matches by name and converts as pass 1 does; e.g. declared int age with a
                // supplied String "age" = "18" misses passes 1 and 2, and here "18" is parsed to
                // int.
                Map<String, Param> paramNameGroup = CollectUtil.toMap(params, Param::getName);
                for (int i = params_.size() - 1; i >= 0; i--) {
                    Param paramOrig = params_.get(i);
                    Param paramByName = paramNameGroup.get(paramOrig.getName());
                    if (null != paramByName) {
                        args[paramOrig.getIndex()] = null != paramByName.getpClass() && paramOrig.getpClass().isAssignableFrom(paramByName.getpClass()) ? paramByName.getValue() : JsonUtil.parse(paramByName.getValue(), paramOrig.getpClass());
                        params_.remove(i);
                    }
                }
            }
            if (!params_.isEmpty()) {
                // Pass 4 matches by exact class and uses the value unconverted.
                Map<? extends Class<?>, Param> paramClassGroup = CollectUtil.toMap(params, Param::getpClass);
                for (int i = params_.size() - 1; i >= 0; i--) {
                    Param paramOrig = params_.get(i);
                    Param paramByClass = paramClassGroup.get(paramOrig.getpClass());
                    if (null != paramByClass) {
                        args[paramOrig.getIndex()] = paramByClass.getValue();
                        params_.remove(i);
                    }
                }
            }
            if (!params_.isEmpty()) {
                for (int i = params_.size() - 1; i >= 0; i--) {
                    Param paramOrig = params_.get(i);
                    // Pass 5 gives any parameter still left the default for its declared type.
                    args[paramOrig.getIndex()] = ObjectUtil.defaultValue(paramOrig.getpClass());
                }
            }
            // The Object[] argument resolves to invoke(Object...), not the Param overloads.
            return invoke(args);

        }

    }

    /**
     * Scoring contract MethodNode implements: maps an input to a result used for ranking.
     */
    @FunctionalInterface
    private interface Matcher<T, R> {

        R match(T t);
    }

    private static class Holder{
        /**
         * Created on the first me() call, when Holder is loaded, relying on the JVM's one-time
         * class initialization.
         */
        final static ActionHandler ME = new ActionHandler();
    }
    public static ActionHandler me(){
        return Holder.ME;
    }
}

/*
 * Marks a type as a Spring controller whose Action methods get registered; its optional values
 * prefix every action key, and subclasses inherit it.
 */
package cn.selronia.action.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Controller;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Controller
@Inherited
public @interface ActionController {
	String[] value() default {};
}

/*
 * Spring calls setApplicationContext when it creates this component, and the context is stored in
 * a static field. Until then getApplicationContext returns null, and a later context replaces the
 * stored one.
 */
package com.framework.spring;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * @description 保存Spring上下文，供切面获取bean
 * @ClassName: SpringContextUtil.java
 */
@Component
public class SpringContextUtil implements ApplicationContextAware {

	private static ApplicationContext applicationContext;

	@Override
	public void setApplicationContext(ApplicationContext context) {
		SpringContextUtil.applicationContext = context;
	}

	public static ApplicationContext getApplicationContext() {
		return applicationContext;
	}
}

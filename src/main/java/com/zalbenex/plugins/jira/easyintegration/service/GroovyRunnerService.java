/*
 * Evaluates a Groovy script in a new GroovyShell on each call and returns the value of its last
 * expression. The script can use this service as the variable log, plus each supplied parameter as
 * a variable.
 */
package com.zalbenex.plugins.jira.easyintegration.service;

import com.zalbenex.plugins.jira.easyintegration.constant.RCConstants;
import com.zalbenex.plugins.jira.easyintegration.service.common.AbstractService;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.util.HashMap;
import java.util.Map;

public class GroovyRunnerService extends AbstractService {

    public GroovyRunnerService() {

    }

    /**
     * Runs a script whose only binding is log.
     */
    public Object executeScript(String groovyScript) {
        return executeScript(groovyScript, new HashMap<>());
    }

    public Object executeScript(String groovyScript, Map<String, Object> parameters) {
        Binding binding = new Binding();
        GroovyShell shell = new GroovyShell(binding);

        // log is bound before the parameters, so a parameter named "log" replaces it.
        binding.setProperty("log", this);
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            binding.setProperty(entry.getKey(), entry.getValue());
        }

        debug(String.format("%s Running script: %s", RCConstants.LOG_PRE, groovyScript));
        Object value = shell.evaluate(groovyScript);
        debug(String.format("%s Script: %s returned value %s", RCConstants.LOG_PRE, groovyScript, value));
        return value;
    }
}

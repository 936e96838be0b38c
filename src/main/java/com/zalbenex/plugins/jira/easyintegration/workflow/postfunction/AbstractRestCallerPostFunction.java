/*
 * Base class for workflow post functions that checks the license before each run and hands the
 * real work to the subclass's doExecute. Without a valid license, only an error is logged and no
 * exception is thrown.
 */
package com.zalbenex.plugins.jira.easyintegration.workflow.postfunction;

import com.atlassian.jira.issue.CustomFieldManager;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;
import com.zalbenex.plugins.jira.easyintegration.constant.RCConstants;
import com.zalbenex.plugins.jira.easyintegration.license.LicenseValidator;

import java.util.Map;

import org.apache.log4j.Logger;

public abstract class AbstractRestCallerPostFunction implements FunctionProvider {
    protected final CustomFieldManager customFieldManager;
    protected final LicenseValidator licenseValidator;
    private static final Logger log = Logger.getLogger(AbstractRestCallerPostFunction.class);

    public AbstractRestCallerPostFunction(CustomFieldManager customFieldManager, LicenseValidator licenseValidator) {
        this.customFieldManager = customFieldManager;
        this.licenseValidator = licenseValidator;
    }

    /**
     * Called only from execute, after the license check passes; subclasses receive the same
     * transientVars, args and property set unchanged.
     */
    public abstract void doExecute(Map transientVars, Map args, PropertySet ps) throws WorkflowException;

    @Override
    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        if (licenseValidator.isNotValid()) {
            log.error(String.format("%s %s", RCConstants.LOG_PRE, "No Valid License Installed"));
            // Returning instead of throwing lets the workflow transition continue without the post
            // function's effect.
            return;
        }

        doExecute(transientVars, args, ps);
    }
}

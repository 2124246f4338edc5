/*
 * Enrollment variant that keeps all enrollment behavior and swaps only the layout, resolved by
 * name at runtime, for the wizard screen.
 */
package com.veldenia.smma.activity;

import com.veldenia.util.ResourceUtil;

public class EnrollWizardActivity extends EnrollActivity {
    @Override
    protected int getLayoutId() {
        int layoutId = ResourceUtil.getResourceID(getResources(), getPackageName(), "activity_enroll_wizard", "layout");
        System.out.println(">>EnrollWizardActivity getLayoutId "+layoutId);
        return layoutId;
    }
}

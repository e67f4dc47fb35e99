/*
 * Callback told which Template a selection picked.
 */
package com.aldabex.powerone.controls;

import com.aldabex.powerone.templates.Template;

public interface ITemplateSelectionListener {
    void templateSelected(Template template);
}

package vkc.administration.form;

import vkc.view.form.BasicActionForm;

/**
 * The base of the system maintenance forms; the selected context ("EXPORT" or "IMPORT") says
 * which part of the maintenance page shows.
 */
public class SystemMaintenanceForm extends BasicActionForm {

    private String selectedContext = "EXPORT";

    public String getSelectedContext() {
        return selectedContext;
    }

    public void setSelectedContext(String selectedContext) {
        this.selectedContext = selectedContext;
    }
}

/*
 * Extends HRDataBaseEdit without overriding anything, so it behaves exactly as its parent.
 */
package kd.opmc.epa.formplugin.web.scheme;

import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class ExecuteSchemeCardEditPlugin extends HRDataBaseEdit {
}

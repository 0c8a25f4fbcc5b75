// Stand-in for the performance base services' custom terminology: a run defines no custom terms, so a text stays as it is.
package kd.opmc.pbs.business.domain.common.service;

public class CustomTerminologyDomainService {
    private static final CustomTerminologyDomainService INSTANCE = new CustomTerminologyDomainService();

    public static CustomTerminologyDomainService getInstance() {
        return INSTANCE;
    }

    public String getCusTerminology(String text) {
        return text;
    }
}

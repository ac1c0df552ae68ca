/*
 * Read-only shape of a nested reply: a company object wrapping a company id, with getters only.
 */
package com.bravofen.object;

public class RawCreateCompany {

    private RawCompany company;

    public RawCompany getCompany() {
        return company;
    }

    public static class RawCompany {
        private String companyId;

        public String getCompanyId() {
            return companyId;
        }
    }
}

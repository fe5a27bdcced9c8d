package com.cytario.actransit.model;

import java.io.Serializable;

/**
 * One service a notice applies to: route, direction and stop. Travels inside a Notice extra.
 */
public class Service implements Serializable {
    private String rt;
    private String rtdir;
    private String stpid;
    private String stpnm;

    public String getRt() {
        return rt;
    }

    public void setRt(String rt) {
        this.rt = rt;
    }

    public String getRtdir() {
        return rtdir;
    }

    public void setRtdir(String rtdir) {
        this.rtdir = rtdir;
    }

    public String getStpid() {
        return stpid;
    }

    public void setStpid(String stpid) {
        this.stpid = stpid;
    }

    public void setStpnm(String stpnm) {
        this.stpnm = stpnm;
    }

    /**
     * The line, as listed after "applies to" when the services of a notice are joined.
     */
    @Override
    public String toString() {
        return rt;
    }
}

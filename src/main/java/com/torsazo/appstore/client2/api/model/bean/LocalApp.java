/*
 * Identifies an installed app by package name and version code. equals needs both fields to match,
 * while hashCode uses only the package name, so two versions of one package share a hash bucket
 * but stay separate set entries.
 */
package com.torsazo.appstore.client2.api.model.bean;

import java.io.Serializable;

public class LocalApp implements Serializable {
    private static final long serialVersionUID = 4821134038008644108L;
    public String packageName;
    public int versionCode;
    public boolean isEnforcement=false;
    
    @Override
    public boolean equals(Object o) {
        if(o == this)
            return true;
        
        boolean equals = false;
        if(o instanceof LocalApp){
            LocalApp app = (LocalApp)o;
            if(app.packageName.equals(this.packageName) && app.versionCode==this.versionCode){
                equals = true;
            }
        }
        return equals;
    }
    
    @Override
    public int hashCode() {
        // Throws NullPointerException when packageName is null.
        return this.packageName.hashCode();
    }
    
    @Override
    public String toString() {
        return "["+"packageName="+packageName+", versionCode="+versionCode+"]";
    }
}

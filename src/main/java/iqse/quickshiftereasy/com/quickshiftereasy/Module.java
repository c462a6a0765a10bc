/*
 * Holds the four strings shown in one device list row, name, status, address and state, all set by
 * the constructor.
 */
package iqse.quickshiftereasy.com.quickshiftereasy;

public class Module {
    public String Name="";
    public String Status="";
    public String Address="";
    public String State = "";
    public Module(String Name,String Status,String Address,String State){
        this.Name=Name;
        this.Status=Status;
        this.Address=Address;
        this.State=State;
    }
}

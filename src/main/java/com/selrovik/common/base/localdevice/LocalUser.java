/*
 * Plain holder of a local user's name, id and flag fields.
 */
package com.selrovik.common.base.localdevice;

public class LocalUser {
    public String fullname;
    public String username;
    public String user_id;
    public boolean is_admin;
    public boolean is_password;
}

/*
 * Keeps a name, a password and an address as strings in one private SharedPreferences file. Each
 * write and removal commits synchronously, and absent keys read back as empty strings. deleteData
 * removes only name and pass, so a saved address survives it.
 */
package com.example.strawberry.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.strawberry.Vo.UserVo;

public class saveUserData {
	private static final String PREFS_NAME = "08bedf882bdrrssa88";
    private SharedPreferences userInfo;
    public saveUserData(Context context) {
        userInfo = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
    public void saveData(String name, String pass) {
        // Name and pass are committed in two separate edits, each written on its own.
        userInfo.edit().putString("name", name).commit();
        userInfo.edit().putString("pass", pass).commit();
    }
    public UserVo getData() {
        String name = userInfo.getString("name", "");
        String pass = userInfo.getString("pass", "");

        return new UserVo(name,pass);
    }
    public void deleteData(){
    	userInfo.edit().remove("name").commit();
    	userInfo.edit().remove("pass").commit();
    }
    public void saveAddress(String address){
    	userInfo.edit().putString("address", address).commit();
    }
    public String getAddress() {
        return userInfo.getString("address", "");
    }
    public void deleteAddress(){
    	userInfo.edit().remove("address").commit();
    }
}

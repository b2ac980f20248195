package com.example.strawberry.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.strawberry.Vo.UserVo;

public class saveUserData {
	private static final String KEY_USER_ID = "08bedf882bdrrssa88";
    private SharedPreferences userInfo;
    public saveUserData(Context context) {
        userInfo = context.getSharedPreferences(KEY_USER_ID, 0);
    }
    public void saveData(String name, String pass) {
        userInfo.edit().putString("name", name).commit();
        userInfo.edit().putString("pass", pass).commit();
    }
    public UserVo getData() {
        String name = userInfo.getString("name", "");
        String pass = userInfo.getString("pass", "");

        UserVo user = new UserVo(name,pass);
        return user;
    }
    public void deleteData(){
    	userInfo.edit().remove("name").commit();
    	userInfo.edit().remove("pass").commit();
    }
    public void saveAddress(String address){
    	userInfo.edit().putString("address", address).commit();
    }
    public String getAddress() {
        String address = userInfo.getString("address", "");
        return address;
    }
    public void deleteAddress(){
    	userInfo.edit().remove("address").commit();
    }
}

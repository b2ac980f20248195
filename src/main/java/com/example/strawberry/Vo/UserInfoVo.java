package com.example.strawberry.Vo;

/**
 * 登录参数类型
 */
public class UserInfoVo {
}

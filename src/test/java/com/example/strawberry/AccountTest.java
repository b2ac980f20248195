/*
 * Robolectric tests for the staff account screens, run against the replacement server from
 * AppTestBase. They cover toggling a staff member's status, tapping a row to open the amend
 * screen, adding accounts and the add form's checks, amending an account with a password reset,
 * and changing the boss's own password. Each test logs in as the boss, drives activities by typing
 * and clicking, and then checks both the toasts and what the server stores. Server reads go
 * through staff() and the app's API classes, so the assertions check saved state and not only the
 * screen.
 */
package com.example.strawberry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.example.strawberry.Vo.ChildrenNumberVo;
import com.example.strawberry.Vo.UpdataPassWordForm;
import com.example.strawberry.Vo.UserVo;
import com.example.strawberry.tools.MD5;
import com.example.strawberry.tools.saveUserData;
import com.example.strawberry.webservice.UserApi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Manage staff accounts, add one, amend one, change password. */
public class AccountTest extends AppTestBase {
	/**
	 * Amy's phone number also serves as her initial password, as the logins and hashes below use
	 * it.
	 */
	static final String AMY = "13900000001";

	/** The list loads in onCreate and again in onResume: wait for both. */
	ActivityController<AccountManageActivity> openList() {
		// create() alone runs onCreate, whose load is awaited before resume starts the second
		// load.
		ActivityController<AccountManageActivity> c = Robolectric.buildActivity(AccountManageActivity.class).create();
		ListView list = c.get().findViewById(R.id.listView);
		waitFor("the list", () -> list.getAdapter() != null);
		// The first adapter is kept so the reload can be detected by a different adapter object.
		Object first = list.getAdapter();
		c.start().postCreate(null).resume().visible();
		waitFor("the reload", () -> list.getAdapter() != first);
		return c;
	}

	/** The first staff row (the list has a pull header above it). */
	static View row(AccountManageActivity screen) {
		// getChildAt counts only laid-out children, so this assumes the list is scrolled to the
		// top.
		return ((ListView) screen.findViewById(R.id.listView)).getChildAt(1);
	}

	void waitForToast(String text) {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
		// The reset ensures a later wait cannot match the same toast again.
		ShadowToast.reset();
	}

	@Test
	public void switchDisablesAndEnablesAndTapOpensAmend() {
		bossLogin();
		addStaff("amy", AMY);
		AccountManageActivity screen = openList().get();
		View row = row(screen);
		assertEquals("amy", text(row, R.id.users_name));
		// Each tap is followed by a server round trip. Waiting for the success toast ensures the
		// stored status is read only after the update.
		row.findViewById(R.id.wiperSwitch1).performClick();
		waitForToast("修改成功");
		assertEquals("1", staff().get(0).getUserStatus());
		row.findViewById(R.id.wiperSwitch1).performClick();
		waitForToast("修改成功");
		assertEquals("0", staff().get(0).getUserStatus());

		ListView list = screen.findViewById(R.id.listView);
		// Position 1 because the pull header holds position 0.
		list.performItemClick(row, 1, 0);
		Intent amend = nextStarted(screen);
		assertEquals(AmendAccountActivity.class.getName(), amend.getComponent().getClassName());
		// The row's ChildrenNumberVo is passed to the amend screen as a Serializable extra under
		// AccountManageActivity.KEY.
		assertEquals(AMY, ((ChildrenNumberVo) amend.getSerializableExtra(AccountManageActivity.KEY)).getUserCellPhone());
	}

	@Test
	public void addedStaffIsListedAndLogsInByName() {
		bossLogin();
		ActivityController<AccountManageActivity> list = openList();
		// The add screen is started from this view; nextStarted picks up its intent.
		click(list.get(), R.id.textView1);
		AddAccountActivity add = start(AddAccountActivity.class, nextStarted(list.get()));
		type(add, R.id.user_name_dei, "amy");
		type(add, R.id.user_phone_edi, AMY);
		type(add, R.id.users_email_edi, "amy@berry.cn");
		click(add, R.id.add_but);
		// The add screen finishes itself on success, so waiting on isFinishing covers the network
		// round trip.
		waitFor("the new account", add::isFinishing);
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());

		ListView view = list.get().findViewById(R.id.listView);
		Object before = view.getAdapter();
		// Pause then resume reruns the onResume load, which picks up the new account.
		list.pause().resume();
		waitFor("the reload", () -> view.getAdapter() != before);
		assertEquals("amy", text(row(list.get()), R.id.users_name));
		assertEquals("amy@berry.cn", text(row(list.get()), R.id.email_text));

		// Logging in with the phone number in the name field must fail, so accounts are looked up
		// by name.
		LoginActivity byPhone = Robolectric.setupActivity(LoginActivity.class);
		type(byPhone, R.id.editText1, AMY);
		type(byPhone, R.id.editText2, AMY);
		click(byPhone, R.id.button1);
		waitForToast("用户名或密码错误");
		login("amy", AMY);
		assertEquals("amy", app.getUserInfoVo().getUsername());
		assertFalse("0".equals(app.getUserInfoVo().getRoleParentId()));
	}

	@Test
	public void addChecksNamePhoneAndShowsTheServersError() throws Exception {
		bossLogin();
		AddAccountActivity add = start(AddAccountActivity.class, null);
		// Only the name is filled, and it is the boss's own, so the first click fails the local
		// completeness check.
		type(add, R.id.user_name_dei, BOSS);
		click(add, R.id.add_but);
		assertEquals("信息填写不完全，请确认", ShadowToast.getTextOfLatestToast());
		// Ten digits, one short, fail the phone format check before any request is sent.
		type(add, R.id.user_phone_edi, "1390000000");
		click(add, R.id.add_but);
		assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());
		type(add, R.id.user_phone_edi, AMY);
		click(add, R.id.add_but);
		// With a valid phone the request reaches the server, which refuses the name because the
		// boss already uses it.
		waitForToast("用户名已存在");
		assertFalse(add.isFinishing());
		// The refused request added nothing.
		assertTrue(staff().isEmpty());
		// With a 502 gateway in the server's place, the same valid form ends in the
		// connection-error toast and the screen stays open.
		badGateway();
		click(add, R.id.add_but);
		waitForToast("连接错误");
		assertFalse(add.isFinishing());
	}

	@Test
	public void amendReopensTheListAndResetGivesThePhoneBack() {
		bossLogin();
		addStaff("amy", AMY);
		// Amy first changes her own password through the API, so the reset later must be what
		// gives her phone number back as her password.
		UpdataPassWordForm form = new UpdataPassWordForm();
		form.setOldPassword(MD5.md5(AMY, 2));
		form.setNewPassword(MD5.md5("amy's own", 2));
		AppTestBase.<Void>await(cb -> new UserApi(app, "amy", MD5.md5(AMY, 2)).updataPassWord(form, cb));

		AccountManageActivity list = openList().get();
		((ListView) list.findViewById(R.id.listView)).performItemClick(row(list), 1, 0);
		// The intent from the row tap is used to start the amend screen itself.
		AmendAccountActivity amend = start(AmendAccountActivity.class, nextStarted(list));
		assertFalse(amend.findViewById(R.id.user_phone_edi).isEnabled());
		click(amend, R.id.rest_password);
		// The reset waits for confirmation in a custom dialog; its button sends the request.
		dialog().findViewById(R.id.dialog_exchenge_but).performClick();
		waitForToast("重置密码成功");

		type(amend, R.id.user_name_dei, "amy2");
		type(amend, R.id.users_email_edi, "amy@berry.cn");
		click(amend, R.id.add_but);
		waitFor("the update", amend::isFinishing);
		// Saving finishes both the amend screen and the old list, and starts a new list activity.
		assertTrue(list.isFinishing());
		assertEquals(AccountManageActivity.class.getName(), nextStarted(amend).getComponent().getClassName());
		ChildrenNumberVo held = staff().get(0);
		assertEquals("amy2", held.getUsername());
		assertEquals("amy@berry.cn", held.getEmaill());
		assertEquals(AMY, held.getUserCellPhone());

		// login asserts that the home screen opens, so this proves that both the new name and the
		// reset password work.
		login("amy2", AMY);
	}

	@Test
	public void changedPasswordIsTakenEverywhere() {
		bossLogin();
		UpdataPassWordActivity screen = start(UpdataPassWordActivity.class, null);
		type(screen, R.id.mOldPassword_tv, PASSWORD);
		type(screen, R.id.mPassword_tv, "berry22");
		type(screen, R.id.mRePassword_tv, "berry22");
		click(screen, R.id.update_btn);
		waitFor("the change", screen::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		// In memory the app holds MD5.md5 of the new password with 2, while saveUserData keeps it
		// as typed.
		assertEquals(MD5.md5("berry22", 2), app.getPassWord());
		UserVo saved = new saveUserData(app).getData();
		assertEquals(BOSS, saved.getUserName());
		assertEquals("berry22", saved.getPassWord());

		login(BOSS, "berry22");
		// The old password must now be refused.
		LoginActivity old = Robolectric.setupActivity(LoginActivity.class);
		type(old, R.id.editText1, BOSS);
		type(old, R.id.editText2, PASSWORD);
		click(old, R.id.button1);
		waitForToast("用户名或密码错误");
	}

	@Test
	public void passwordChecksAndAWrongOldPassword() {
		bossLogin();
		UpdataPassWordActivity screen = start(UpdataPassWordActivity.class, null);
		click(screen, R.id.update_btn);
		assertEquals("请输入旧密码", ShadowToast.getTextOfLatestToast());
		// The repeat field is still empty here, and the expected toast is the new-password prompt.
		type(screen, R.id.mOldPassword_tv, "wrong");
		type(screen, R.id.mPassword_tv, "berry22");
		click(screen, R.id.update_btn);
		assertEquals("请输入新密码", ShadowToast.getTextOfLatestToast());
		type(screen, R.id.mRePassword_tv, "berry23");
		click(screen, R.id.update_btn);
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
		type(screen, R.id.mRePassword_tv, "berry22");
		click(screen, R.id.update_btn);
		// A wrong old password that passes the local checks ends in the connection-error toast,
		// and the password held in memory is unchanged.
		waitForToast("连接错误");
		assertFalse(screen.isFinishing());
		assertEquals(MD5.md5(PASSWORD, 2), app.getPassWord());
	}
}

/*
 * Robolectric tests for registration and login: registration goes through the agreement screen's
 * form, and login is judged by what the app object and the saveUserData store hold afterwards. A
 * successful step is detected by waiting for its screen to finish. A failure is detected by the
 * latest toast while the screen stays open.
 */
package com.example.strawberry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.example.strawberry.Vo.MakeCuoponVo;
import com.example.strawberry.tools.saveUserData;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Register a store and its boss, log in. */
public class LoginTest extends AppTestBase {

	@Test
	public void registerThroughAgreementThenLogIn() {
		// setupActivity takes the login screen through create, start and resume, so its listeners
		// and the fill-in of saved credentials are in place before the clicks.
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		click(login, R.id.button2);
		Intent intent = nextStarted(login);
		assertEquals(AgreementActivity.class.getName(), intent.getComponent().getClassName());
		AgreementActivity agreement = start(AgreementActivity.class, intent);
		click(agreement, R.id.agree_but);
		type(agreement, R.id.store_name_edi, "Berry Shop");
		type(agreement, R.id.boss_name_edi, BOSS);
		type(agreement, R.id.phone_edi, BOSS_PHONE);
		type(agreement, R.id.password_edi, PASSWORD);
		// All four fields are filled; with one of them empty the form is refused locally, as the
		// next test shows.
		click(agreement, R.id.register_but);
		waitFor("registration", agreement::isFinishing);
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());

		login(BOSS, PASSWORD);
		assertEquals("Berry Shop", app.getUserInfoVo().getStoreName());
		// The boss account comes back with roleParentId "0" and the store name given at
		// registration.
		assertEquals("0", app.getUserInfoVo().getRoleParentId());
	}

	@Test
	public void registrationWithAnEmptyFieldSendsNothing() {
		AgreementActivity agreement = Robolectric.setupActivity(AgreementActivity.class);
		click(agreement, R.id.agree_but);
		type(agreement, R.id.store_name_edi, "Berry Shop");
		type(agreement, R.id.boss_name_edi, BOSS);
		type(agreement, R.id.password_edi, PASSWORD);
		// The phone field is left empty, so the form is refused before any request goes out.
		click(agreement, R.id.register_but);
		assertEquals("信息填写不完全，请确认", ShadowToast.getTextOfLatestToast());
		registerBoss(); // the name is still free on the server
	}

	@Test
	public void rememberedPasswordIsFilledInNextTime() {
		registerBoss();
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		assertEquals("版本：1.0", ((TextView) login.findViewById(R.id.version_text)).getText().toString());
		type(login, R.id.editText1, BOSS);
		type(login, R.id.editText2, PASSWORD);
		((CheckBox) login.findViewById(R.id.checkBox1)).setChecked(true);
		// Logging in with the remember box checked makes the next LoginActivity fill in both
		// fields from saveUserData.
		click(login, R.id.button1);
		waitFor("login", login::isFinishing);
		assertEquals(BOSS, app.getUserName());

		LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
		assertEquals(BOSS, ((EditText) again.findViewById(R.id.editText1)).getText().toString());
		assertEquals(PASSWORD, ((EditText) again.findViewById(R.id.editText2)).getText().toString());
		click(again, R.id.button1); // not remembered this time
		waitFor("login", again::isFinishing);
		// Logging in with the box unchecked leaves an empty user name saved.
		assertEquals("", new saveUserData(app).getData().getUserName());
	}

	@Test
	public void anotherUserClearsTheSavedAddressAndDrafts() throws Exception {
		registerBoss();
		saveUserData saved = new saveUserData(app);
		// Saved credentials of a different user mark a user switch; logging in as the boss then
		// clears the saved address and every coupon draft in the local database.
		saved.saveData("someone else", "x");
		saved.saveAddress("Old Street 1");
		MakeCuoponVo draft = new MakeCuoponVo();
		draft.setCouponName("draft");
		DbUtils.create(app).save(draft);

		login(BOSS, PASSWORD);
		assertEquals("", saved.getAddress());
		assertTrue(DbUtils.create(app).findAll(Selector.from(MakeCuoponVo.class)).isEmpty());
	}

	@Test
	public void mistakesShowAToastAndStayOnLogin() {
		registerBoss();
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		type(login, R.id.editText2, PASSWORD);
		click(login, R.id.button1);
		assertEquals("请填写用户名", ShadowToast.getTextOfLatestToast());
		type(login, R.id.editText1, BOSS);
		type(login, R.id.editText2, "");
		click(login, R.id.button1);
		assertEquals("请填密码", ShadowToast.getTextOfLatestToast());

		// Only the server can reject a wrong password, so the toast is awaited, and the screen
		// must stay open afterwards.
		type(login, R.id.editText2, "wrong");
		click(login, R.id.button1);
		waitFor("the server's answer", () -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!login.isFinishing());
	}
}

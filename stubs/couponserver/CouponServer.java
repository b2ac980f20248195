// Stand-in for the coupon backend (the real one cannot be had): a small working replacement of the
// server the API classes call, in-memory, on the JDK's HTTP server, bound to 127.0.0.1.
// Run alone with: java couponserver.CouponServer port [version remark force apkFile]
// Tests start it in-process: new CouponServer(port).start() ... stop().
package couponserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.UploadContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

public class CouponServer {
	static final String AUTH_PARAM = "QVVUSE9SSVpBVElPTg";
	static final String ASSETS = "/file/getFile?path=";
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	// 数据
	static class Account {
		String userId, username, cellPhone, email = "", password, roleParentId, userStatus = "0", storeId, myCardImg = "";
	}

	static class Store {
		String storeId, name, address = "", phoneNumber;
	}

	static class Allot {
		int myAll, myCountShared, myCountExchanged;
	}

	static class Coupon {
		String couponId, storeId, title, favorablePrice, favorableDescription, useDescription, picture = "", page, state = "0";
		int count, sharedCount, exchangedCount;
		long startTime, endTime;
		Map<String, Allot> allots = new HashMap<>();
	}

	static class Code {
		String code, couponId, sharerId, page;
		boolean used, cancelled;
	}

	/** 请求: 参数 (query + form + multipart 文本), 上传的文件, 调用者 */
	static class Req {
		HttpExchange ex;
		String path;
		Map<String, String> query = new HashMap<>();
		Map<String, String> params = new HashMap<>();
		Map<String, byte[]> files = new HashMap<>();
		Account user;

		String p(String name) {
			return params.get(name);
		}
	}

	/** 错误: 状态码 + 中文信息 */
	static class Fail extends RuntimeException {
		final int status;

		Fail(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	/** 文件下载结果 */
	record FileOut(byte[] data, String type) {
	}

	/** commons-fileupload 读取已收到的请求体 */
	record BodyContext(byte[] body, String type) implements UploadContext {
		public String getCharacterEncoding() {
			return "UTF-8";
		}

		public String getContentType() {
			return type;
		}

		public int getContentLength() {
			return body.length;
		}

		public long contentLength() {
			return body.length;
		}

		public InputStream getInputStream() {
			return new ByteArrayInputStream(body);
		}
	}

	private final int port;
	private final String version, remark, apkPath;
	private final boolean force;
	private HttpServer server;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final Map<String, Store> stores = new LinkedHashMap<>();
	private final Map<String, Coupon> coupons = new LinkedHashMap<>();
	private final Map<String, Code> codes = new HashMap<>();
	private final Map<String, Code> shares = new HashMap<>(); // 分享页面路径 -> 兑换码
	private final Map<String, byte[]> files = new HashMap<>();
	private int nextUser = 1, nextStore = 1, nextCoupon = 1, nextFile = 1;

	public CouponServer(int port) {
		this(port, null, null, false, null);
	}

	public CouponServer(int port, String version, String remark, boolean force, byte[] apk) {
		this.port = port;
		this.version = version;
		this.remark = remark == null ? "" : remark;
		this.force = force;
		String body;
		if (version != null) {
			apkPath = "apk/strawberry_" + version + ".apk";
			files.put(apkPath, apk == null ? new byte[0] : apk);
			body = "<h2>优惠券 " + esc(version) + "</h2><p>" + esc(this.remark) + "</p><p><a href=\"" + ASSETS + apkPath + "\">下载安装包</a></p>";
		} else {
			apkPath = null;
			body = "<h2>优惠券</h2><p>暂无可下载的版本</p>";
		}
		files.put("page/download.html", html("下载中心", body));
	}

	public void start() {
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: CouponServer port [version remark force apkFile]");
			System.exit(2);
		}
		int port = Integer.parseInt(args[0]);
		String version = args.length > 1 ? args[1] : null;
		String remark = args.length > 2 ? args[2] : "";
		boolean force = args.length > 3 && (args[3].equals("1") || args[3].equalsIgnoreCase("true"));
		byte[] apk = args.length > 4 ? Files.readAllBytes(Paths.get(args[4])) : new byte[0];
		new CouponServer(port, version, remark, force, apk).start();
		System.out.println("coupon server on http://127.0.0.1:" + port);
	}

	// ---------------------------------------------------------------- HTTP

	private synchronized void handle(HttpExchange ex) throws IOException {
		int status = 200;
		byte[] out;
		String type = "text/plain; charset=UTF-8";
		try {
			Object result = route(parse(ex));
			if (result instanceof FileOut) {
				out = ((FileOut) result).data();
				type = ((FileOut) result).type();
			} else if (result instanceof String) {
				out = ((String) result).getBytes(StandardCharsets.UTF_8);
			} else {
				out = GSON.toJson(result).getBytes(StandardCharsets.UTF_8);
				type = "application/json; charset=UTF-8";
			}
		} catch (Exception e) {
			if (!(e instanceof Fail)) {
				e.printStackTrace();
			}
			status = e instanceof Fail ? ((Fail) e).status : 500;
			out = error(e instanceof Fail ? e.getMessage() : "服务器内部错误");
			type = "application/json; charset=UTF-8";
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private static byte[] error(String message) {
		Map<String, String> m = new LinkedHashMap<>();
		m.put("errorMessage", message);
		return GSON.toJson(m).getBytes(StandardCharsets.UTF_8);
	}

	private Req parse(HttpExchange ex) throws Exception {
		Req r = new Req();
		r.ex = ex;
		r.path = ex.getRequestURI().getPath();
		decodeForm(ex.getRequestURI().getRawQuery(), r.query);
		r.params.putAll(r.query);
		byte[] body;
		try (InputStream in = ex.getRequestBody()) {
			body = in.readAllBytes();
		}
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().startsWith("multipart/")) {
			FileUpload upload = new FileUpload(new DiskFileItemFactory(1 << 24, null));
			upload.setHeaderEncoding("UTF-8");
			// parseParameterMap: parseRequest 有 servlet 重载, 这里没有 servlet api
			for (List<FileItem> items : upload.parseParameterMap(new BodyContext(body, type)).values()) {
				FileItem item = items.get(items.size() - 1); // 同名多份 (一次选一张图) 取最后一份
				if (item.isFormField()) {
					r.params.put(item.getFieldName(), item.getString("UTF-8"));
				} else {
					r.files.put(item.getFieldName(), item.get());
				}
			}
		} else if (body.length > 0) {
			decodeForm(new String(body, StandardCharsets.UTF_8), r.params);
		}
		return r;
	}

	private static void decodeForm(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			String name = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
			String value = i < 0 ? "" : pair.substring(i + 1);
			// 认证参数未编码地拼在URL后面: '+' 不能变成空格
			value = name.equals(AUTH_PARAM) ? URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8)
					: URLDecoder.decode(value, StandardCharsets.UTF_8);
			into.put(name, value);
		}
	}

	private String base(Req r) {
		String host = r.ex.getRequestHeaders().getFirst("Host");
		return "http://" + (host == null ? "127.0.0.1:" + port : host);
	}

	// ---------------------------------------------------------------- 分发

	private Object route(Req r) {
		String path = r.path;
		boolean open = path.equals("/user/login") || path.equals("/user/addStoreAndBossAccount")
				|| path.startsWith("/sys/") || path.equals("/file/getFile");
		if (!open) {
			r.user = auth(r);
		}
		switch (path) {
		case "/file/getFile":
			return getFile(r);
		case "/sys/appUpdate":
			return appUpdate(r);
		case "/sys/getDownloadUrl":
			return base(r) + ASSETS + "page/download.html";
		case "/user/addStoreAndBossAccount":
			return register(r);
		case "/user/login":
			return login(r);
		case "/user/getMyInfo":
			return info(r.user);
		case "/user/updatePassword":
			return updatePassword(r);
		case "/user/updatePersonalCenterInfo":
			r.user.email = r.p("email") == null ? r.user.email : r.p("email");
			return "修改成功";
		case "/user/updateMyCardImage":
			return updateMyCardImage(r);
		case "/user/getChildAccounts":
			return childAccounts(r);
		case "/user/addChildAccount":
			return addChildAccount(r);
		case "/user/updateAccount":
			return updateAccount(r);
		case "/user/restPassword": {
			Account a = staffOf(r, need(r, "userId"));
			a.password = md5x2(a.cellPhone);
			return "密码已重置";
		}
		case "/user/getChildAccountsUserRoleCoupon":
			return allotRows(r, coupon(r, need(r, "couponId")));
		case "/user/getChildAccountsUserRoleCoupon2":
			return allotSummary(r);
		case "/coupon/createCoupon":
			return saveCoupon(r, null);
		case "/coupon/updateCoupon":
			return saveCoupon(r, coupon(r, need(r, "couponId")));
		case "/coupon/getCoupons":
			return listCoupons(r, "0", null);
		case "/coupon/getCouponDustbin":
			return listCoupons(r, "1", null);
		case "/coupon/searchCoupons": {
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("list", listCoupons(r, "0", r.p("searchContent") == null ? "" : r.p("searchContent")));
			return m;
		}
		case "/coupon/getCoupon":
			return coupon(r, need(r, "couponId")).page;
		case "/coupon/getEditCoupon":
			return editVo(coupon(r, need(r, "couponId")));
		case "/coupon/changeCouponState":
			return changeState(r);
		case "/coupon/deleteCoupon":
			return deleteCoupon(r, coupon(r, need(r, "couponId")));
		case "/coupon/trueDelCoupon":
			return deleteCoupon(r, coupon(r, need(r, "couponCode")));
		case "/coupon/shareCoupon":
			return share(r);
		case "/coupon/updateShareCouponState":
			return updateShareState(r);
		case "/coupon/checkCoupon":
			return coupons.get(checkCode(r).couponId).title;
		case "/coupon/exchangedCoupon":
			return exchange(r);
		case "/coupon/distributedCoupon":
			return distribute(r);
		case "/store/getStoreInfo":
			return storeVo(stores.get(r.user.storeId));
		case "/store/updateStoreInfo": {
			Store s = stores.get(r.user.storeId);
			s.address = need(r, "address", "请填写店铺地址");
			if (r.p("phoneNumber") != null && !r.p("phoneNumber").isEmpty()) {
				s.phoneNumber = r.p("phoneNumber");
			}
			return "修改成功";
		}
		default:
			throw new Fail(404, "接口不存在");
		}
	}

	// ---------------------------------------------------------------- 工具

	private static String need(Req r, String name) {
		return need(r, name, "参数不完整: " + name);
	}

	private static String need(Req r, String name, String message) {
		String v = r.p(name);
		if (v == null || v.trim().isEmpty()) {
			throw new Fail(400, message);
		}
		return v.trim();
	}

	private static int toInt(String s, int def) {
		try {
			return s == null || s.trim().isEmpty() ? def : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			throw new Fail(400, "数字格式错误: " + s);
		}
	}

	private static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1] == null ? "" : String.valueOf(kv[i + 1]));
		}
		return m;
	}

	/** 与 app 的 MD5.md5(x, 2) 相同: 小写十六进制 md5 做两次 */
	static String md5x2(String text) {
		String result = text;
		try {
			for (int i = 0; i < 2; i++) {
				StringBuilder b = new StringBuilder();
				for (byte x : MessageDigest.getInstance("MD5").digest(result.getBytes(StandardCharsets.UTF_8))) {
					b.append(String.format("%02x", x & 0xff));
				}
				result = b.toString();
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return result;
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** 转义文本, 换行 (或已存的 <br>) 变成 <br> */
	private static String lines(String s) {
		return esc(s).replace("&lt;br&gt;", "<br>").replace("\r\n", "\n").replace("\n", "<br>");
	}

	private static byte[] html(String title, String body) {
		return ("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + esc(title) + "</title></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
	}

	private static String format(long time, String pattern) {
		return new SimpleDateFormat(pattern).format(time);
	}

	private static long parseTime(String s) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setLenient(false);
		try {
			return f.parse(s.trim()).getTime();
		} catch (ParseException e) {
			throw new Fail(400, "时间格式错误: " + s);
		}
	}

	private String newFile(String dir, String ext, byte[] data) {
		String path = dir + "/" + (nextFile++) + ext;
		files.put(path, data);
		return path;
	}

	// ---------------------------------------------------------------- 账号

	private Account auth(Req r) {
		List<String> creds = new ArrayList<>();
		String h = r.ex.getRequestHeaders().getFirst("Authorization");
		if (h != null && h.regionMatches(true, 0, "Basic ", 0, 6)) {
			creds.add(h.substring(6).trim());
		}
		if (r.query.get(AUTH_PARAM) != null) {
			creds.add(r.query.get(AUTH_PARAM).trim());
		}
		for (String c : creds) {
			try {
				String s = new String(Base64.getMimeDecoder().decode(c), StandardCharsets.UTF_8);
				int i = s.indexOf(':');
				Account a = i < 0 ? null : check(s.substring(0, i), s.substring(i + 1));
				if (a != null) {
					return a;
				}
			} catch (IllegalArgumentException e) {
				// 不是 base64, 试下一个
			}
		}
		throw new Fail(401, "用户名或密码错误，请重新登录");
	}

	/** 用户名 + 密码 */
	private Account check(String name, String password) {
		for (Account a : accounts.values()) {
			if (name.equals(a.username) && a.password.equals(password)) {
				return a;
			}
		}
		return null;
	}

	private boolean taken(String value, Account except) {
		for (Account a : accounts.values()) {
			if (a != except && value.equals(a.username)) {
				return true;
			}
		}
		return false;
	}

	private List<Account> staff(Account boss) {
		List<Account> list = new ArrayList<>();
		for (Account a : accounts.values()) {
			if (boss.userId.equals(a.roleParentId)) {
				list.add(a);
			}
		}
		return list;
	}

	private Account staffOf(Req r, String userId) {
		Account a = accounts.get(userId);
		if (a == null || !r.user.userId.equals(a.roleParentId)) {
			throw new Fail(404, "子账号不存在");
		}
		return a;
	}

	private void free(String username) {
		if (taken(username, null)) {
			throw new Fail(400, "用户名已存在");
		}
	}

	private Account newAccount(String username, String cellPhone, String email, String password, String roleParentId, String storeId) {
		Account a = new Account();
		a.userId = String.valueOf(nextUser++);
		a.username = username;
		a.cellPhone = cellPhone;
		a.email = email == null ? "" : email;
		a.password = password;
		a.roleParentId = roleParentId;
		a.storeId = storeId;
		accounts.put(a.userId, a);
		return a;
	}

	private Object register(Req r) {
		String msg = "请填写完整的注册信息";
		String storeName = need(r, "storeName", msg), username = need(r, "username", msg);
		String cellPhone = need(r, "cellPhone", msg), password = need(r, "password", msg);
		free(username);
		Store s = new Store();
		s.storeId = String.valueOf(nextStore++);
		s.name = storeName;
		s.phoneNumber = cellPhone;
		stores.put(s.storeId, s);
		newAccount(username, cellPhone, null, password, "0", s.storeId);
		return "注册成功";
	}

	private Object login(Req r) {
		Account a = r.p("userName") == null || r.p("passWord") == null ? null : check(r.p("userName").trim(), r.p("passWord"));
		if (a == null) {
			throw new Fail(400, "用户名或密码错误");
		}
		return info(a);
	}

	private Map<String, Object> info(Account a) {
		Store s = stores.get(a.storeId);
		return obj("userId", a.userId, "username", a.username, "storeId", a.storeId, "storeName", s.name,
				"storePhoneNumber", s.phoneNumber, "userCellPhone", a.cellPhone, "roleParentId", a.roleParentId,
				"userStatus", a.userStatus, "email", a.email, "myCardImg", a.myCardImg);
	}

	private Object updatePassword(Req r) {
		String oldPassword = need(r, "oldPassword", "请输入原密码"), newPassword = need(r, "newPassword", "请输入新密码");
		if (!r.user.password.equals(oldPassword)) {
			throw new Fail(400, "原密码错误");
		}
		r.user.password = newPassword;
		return "修改成功";
	}

	private Object updateMyCardImage(Req r) {
		byte[] img = r.files.get("myCardImg");
		if (img == null || img.length == 0) {
			throw new Fail(400, "请选择名片图片");
		}
		r.user.myCardImg = newFile("card", ".jpg", img);
		return r.user.myCardImg;
	}

	private Object childAccounts(Req r) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (Account a : staff(r.user)) {
			list.add(obj("userId", a.userId, "username", a.username, "userCellPhone", a.cellPhone, "emaill", a.email, "userStatus", a.userStatus));
		}
		return list;
	}

	private Object addChildAccount(Req r) {
		String username = need(r, "username", "请填写用户名"), cellPhone = need(r, "cellPhone", "请填写手机号");
		free(username);
		newAccount(username, cellPhone, r.p("emaill"), md5x2(cellPhone), r.user.userId, r.user.storeId);
		return "添加成功";
	}

	private Object updateAccount(Req r) {
		Account a = staffOf(r, need(r, "userId"));
		String username = r.p("username"), cellPhone = r.p("cellPhone"), status = r.p("status");
		if (username != null && !username.trim().isEmpty() && !username.trim().equals(a.username)) {
			if (taken(username.trim(), a)) {
				throw new Fail(400, "用户名已存在");
			}
			a.username = username.trim();
		}
		if (cellPhone != null && !cellPhone.trim().isEmpty()) {
			a.cellPhone = cellPhone.trim();
		}
		if (r.p("email") != null) {
			a.email = r.p("email");
		}
		if (status != null && !status.isEmpty()) {
			a.userStatus = status;
		}
		return "修改成功";
	}

	// ---------------------------------------------------------------- 优惠券

	/** 调用者店铺的优惠券 */
	private Coupon coupon(Req r, String couponId) {
		Coupon c = coupons.get(couponId);
		if (c == null || !c.storeId.equals(r.user.storeId)) {
			throw new Fail(404, "优惠券不存在");
		}
		return c;
	}

	private static int distributed(Coupon c) {
		int sum = 0;
		for (Allot a : c.allots.values()) {
			sum += a.myAll;
		}
		return sum;
	}

	private Object saveCoupon(Req r, Coupon c) {
		String msg = "请填写完整的优惠券信息";
		String title = need(r, "title", msg);
		int count = toInt(need(r, "count", msg), 0);
		long start = parseTime(need(r, "startTime", msg)), end = parseTime(need(r, "endTime", msg));
		if (c == null) {
			c = new Coupon();
			c.couponId = String.valueOf(nextCoupon++);
			c.storeId = r.user.storeId;
			c.page = "page/coupon_" + c.couponId + ".html";
			coupons.put(c.couponId, c);
		}
		c.title = title;
		c.count = count;
		c.startTime = start;
		c.endTime = end;
		c.favorablePrice = r.p("favorablePrice") == null ? "" : r.p("favorablePrice");
		c.favorableDescription = r.p("favorableDescription") == null ? "" : r.p("favorableDescription").replace("\r\n", "\n").replace("\n", "<br>");
		c.useDescription = r.p("useDescription") == null ? "" : r.p("useDescription");
		byte[] pic = r.files.get("showPicture");
		if (pic != null && pic.length > 0) {
			files.remove(c.picture);
			c.picture = newFile("pic", ".jpg", pic);
		}
		files.put(c.page, page(c, "<p>优惠详情：<br>" + lines(c.favorableDescription) + "</p>"
				+ "<p>使用说明：<br>" + lines(c.useDescription) + "</p>"));
		return c.couponId;
	}

	/** 详情页和分享页: 标题, 图片, 优惠, middle, 有效期, 店铺 */
	private byte[] page(Coupon c, String middle) {
		Store s = stores.get(c.storeId);
		String img = c.picture.isEmpty() ? "" : "<p><img src=\"" + ASSETS + c.picture + "\" style=\"max-width:100%\"/></p>";
		return html(c.title, "<h2>" + esc(c.title) + "</h2>" + img + "<p>优惠：" + esc(c.favorablePrice) + "</p>" + middle
				+ "<p>有效期：" + format(c.startTime, "yyyy-MM-dd") + " 至 " + format(c.endTime, "yyyy-MM-dd") + "</p>"
				+ "<p>" + esc(s.name) + " " + esc(s.address) + " " + esc(s.phoneNumber) + "</p>");
	}

	private List<Map<String, Object>> listCoupons(Req r, String state, String search) {
		List<Coupon> list = new ArrayList<>();
		for (Coupon c : coupons.values()) {
			if (c.storeId.equals(r.user.storeId) && c.state.equals(state) && (search == null || c.title.contains(search))) {
				list.add(c);
			}
		}
		Comparator<Coupon> newest = (a, b) -> Integer.compare(Integer.parseInt(b.couponId), Integer.parseInt(a.couponId));
		String sort = r.p("sort") == null ? "" : r.p("sort");
		if (sort.equals("3")) {
			list.sort(((Comparator<Coupon>) (a, b) -> Integer.compare(b.sharedCount, a.sharedCount)).thenComparing(newest));
		} else if (sort.equals("5")) {
			list.sort(((Comparator<Coupon>) (a, b) -> Long.compare(b.startTime, a.startTime)).thenComparing(newest));
		} else if (sort.equals("9")) {
			list.sort(((Comparator<Coupon>) (a, b) -> Integer.compare(b.count, a.count)).thenComparing(newest));
		} else {
			list.sort(newest);
		}
		int page = Math.max(1, toInt(r.p("currentPage"), 1)), size = toInt(r.p("pageSize"), 0);
		if (size > 0) {
			int from = Math.min(list.size(), (page - 1) * size);
			list = list.subList(from, Math.min(list.size(), from + size));
		}
		List<Map<String, Object>> out = new ArrayList<>();
		for (Coupon c : list) {
			out.add(obj("couponId", c.couponId, "couponName", c.title, "couponPhotoUrl", c.picture, "isOpen", c.state,
					"couponAllCount", c.count, "couponDistributedCount", distributed(c), "couponSharedCount", c.sharedCount,
					"couponExchangedCount", c.exchangedCount, "couponStartTime", c.startTime, "couponEndTime", c.endTime));
		}
		return out;
	}

	private Object editVo(Coupon c) {
		return obj("couponId", c.couponId, "title", c.title, "favorablePrice", c.favorablePrice,
				"favorableDescription", c.favorableDescription, "useDescription", c.useDescription, "count", c.count,
				"startTime", format(c.startTime, "yyyy-MM-dd HH:mm:ss"), "endTime", format(c.endTime, "yyyy-MM-dd HH:mm:ss"),
				"showPicture", c.picture);
	}

	private Object changeState(Req r) {
		Coupon c = coupon(r, need(r, "couponId"));
		String state = need(r, "state");
		c.state = state;
		return state.equals("1") ? "已停用" : "已启用";
	}

	/** 删除: 优惠券连同详情页和图片一起去掉, 它的兑换码从此 "不存在" */
	private Object deleteCoupon(Req r, Coupon c) {
		coupons.remove(c.couponId);
		files.remove(c.page);
		files.remove(c.picture);
		return "删除成功";
	}

	// ---------------------------------------------------------------- 分享与兑换

	private Object share(Req r) {
		Coupon c = coupon(r, need(r, "couponId"));
		if (!"0".equals(c.state)) {
			throw new Fail(400, "优惠券已停用");
		}
		Code k = new Code();
		do {
			k.code = String.valueOf(1000000000L + (long) (random.nextDouble() * 9000000000L));
		} while (codes.containsKey(k.code));
		k.couponId = c.couponId;
		k.sharerId = r.user.userId;
		k.page = "share/" + (nextFile++) + ".html";
		codes.put(k.code, k);
		shares.put(k.page, k);
		c.sharedCount++;
		if (!"0".equals(r.user.roleParentId)) {
			c.allots.computeIfAbsent(r.user.userId, id -> new Allot()).myCountShared++;
		}
		files.put(k.page, page(c, "<p>兑换码：<b style=\"font-size:1.6em\">" + k.code + "</b></p>"
				+ "<p><a href=\"" + ASSETS + c.page + "\">查看优惠详情</a></p>"));
		return k.page;
	}

	private Object updateShareState(Req r) {
		Code k = shares.get(need(r, "shareUrl"));
		Coupon c = k == null ? null : coupons.get(k.couponId);
		if (c == null || !c.storeId.equals(r.user.storeId)) {
			throw new Fail(404, "分享记录不存在");
		}
		if ("2".equals(r.p("state")) && !k.cancelled) {
			k.cancelled = true;
			c.sharedCount--;
			Allot a = c.allots.get(k.sharerId);
			if (a != null) {
				a.myCountShared--;
			}
		}
		return "已取消分享";
	}

	private Code checkCode(Req r) {
		Code k = codes.get(need(r, "couponCode", "请输入优惠券码"));
		Coupon c = k == null ? null : coupons.get(k.couponId);
		if (c == null || !c.storeId.equals(r.user.storeId)) {
			throw new Fail(400, "优惠券不存在");
		}
		if (k.used) {
			throw new Fail(400, "优惠券已使用");
		}
		if (!"0".equals(c.state)) {
			throw new Fail(400, "优惠券已停用");
		}
		long now = System.currentTimeMillis();
		if (now < c.startTime || now > c.endTime) {
			throw new Fail(400, "优惠券不在有效期内");
		}
		return k;
	}

	private Object exchange(Req r) {
		Code k = checkCode(r);
		Coupon c = coupons.get(k.couponId);
		k.used = true;
		c.exchangedCount++;
		Allot a = c.allots.get(k.sharerId);
		if (a != null) {
			a.myCountExchanged++;
		}
		return "兑换成功：" + c.title;
	}

	// ---------------------------------------------------------------- 分配

	private List<Map<String, Object>> allotRows(Req r, Coupon c) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (Account s : staff(r.user)) {
			Allot a = c.allots.getOrDefault(s.userId, new Allot());
			list.add(obj("userId", s.userId, "username", s.username, "userCellPhone", s.cellPhone, "emaill", s.email,
					"userStatus", s.userStatus, "roleParentId", s.roleParentId, "myAll", a.myAll,
					"myCountShared", a.myCountShared, "myCountExchanged", a.myCountExchanged, "couponId", c.couponId));
		}
		return list;
	}

	private Object allotSummary(Req r) {
		Coupon c = coupon(r, need(r, "couponId"));
		List<Map<String, Object>> list = allotRows(r, c);
		if (list.isEmpty()) {
			throw new Fail(400, "获取子账号列表信息失败!");
		}
		int distributed = distributed(c);
		Map<String, Object> m = obj("allCounts", c.count, "distributedCounts", distributed, "allUseCounts", c.count - distributed);
		m.put("list", list);
		return m;
	}

	private Object distribute(Req r) {
		Coupon c = coupon(r, need(r, "couponId"));
		Map<String, Integer> sizes = new HashMap<>();
		for (JsonElement e : JsonParser.parseString(need(r, "json")).getAsJsonArray()) {
			JsonObject o = e.getAsJsonObject();
			String size = string(o, "size");
			if (size != null && !size.trim().isEmpty()) {
				sizes.put(staffOf(r, string(o, "userId")).userId, toInt(size, 0));
			}
		}
		int total = distributed(c);
		for (Map.Entry<String, Integer> e : sizes.entrySet()) {
			Allot a = c.allots.get(e.getKey());
			total += e.getValue() - (a == null ? 0 : a.myAll);
		}
		if (total > c.count) {
			throw new Fail(400, "分配总数(" + total + ")超过优惠券张数(" + c.count + ")");
		}
		sizes.forEach((id, size) -> c.allots.computeIfAbsent(id, k -> new Allot()).myAll = size);
		return "分配成功";
	}

	private static String string(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	// ---------------------------------------------------------------- 店铺, 系统, 文件

	private static Object storeVo(Store s) {
		return obj("storeId", s.storeId, "name", s.name, "address", s.address, "phoneNumber", s.phoneNumber);
	}

	private Object appUpdate(Req r) {
		if (version != null && newer(version, r.p("version") == null ? "" : r.p("version"))) {
			return obj("needUpdate", "1", "isForceUpdate", force ? "1" : "0", "version", version, "remark", remark,
					"download", base(r) + ASSETS + apkPath);
		}
		return obj("needUpdate", "0");
	}

	/** 点分数字比较: a 比 b 新? */
	static boolean newer(String a, String b) {
		String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = i < x.length ? number(x[i]) : 0, q = i < y.length ? number(y[i]) : 0;
			if (p != q) {
				return p > q;
			}
		}
		return false;
	}

	private static long number(String s) {
		String digits = s.replaceAll("\\D.*$", "");
		return digits.isEmpty() ? 0 : Long.parseLong(digits);
	}

	private Object getFile(Req r) {
		String path = r.p("path");
		byte[] data = path == null ? null : files.get(path);
		if (data == null) {
			throw new Fail(404, "文件不存在");
		}
		String type = path.endsWith(".html") ? "text/html; charset=UTF-8" : path.endsWith(".jpg") ? "image/jpeg"
				: path.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
		return new FileOut(data, type);
	}
}

// アプリから javascript:関数(...); で呼ばれる。どれも戻り値なし（値を返すとページが置き換わるため）。
// setUser はページの読み込み前に呼ばれることがあるので、値を保持して読み込み後にも表示する。
var linkVisible = 0;
var appName = "";
var userEmail = "";
var userName = "";

function show() {
	var el = document.getElementById("login");
	if (!el) {
		return;
	}
	el.className = (linkVisible == 1) ? "box hide" : "box";
	document.getElementById("account").className = (linkVisible == 1) ? "box" : "box hide";
	document.getElementById("user_name").textContent = userName;
	document.getElementById("user_email").textContent = userEmail;
	var names = document.getElementsByClassName("app_name");
	for (var i = 0; i < names.length; i++) {
		names[i].textContent = appName;
	}
}

// 0：未ログイン（ログインのリンクを表示）　1：ログイン済み（アカウントを表示）
function setLinkVisible(sw) {
	linkVisible = sw;
	show();
}

function setAppname(name) {
	appName = name;
	show();
}

function setUser(email, name) {
	userEmail = email;
	userName = name;
	show();
}

function login() {
	webapi.dropboxLogin();
	return false;
}

document.addEventListener("DOMContentLoaded", show);

package com.lanvilix.beingintouch.authentication;

import com.lanvilix.beingintouch.BaseActivity;

// Placeholder until the launcher lands from the account branch.
public class LoginActivity extends BaseActivity {
}

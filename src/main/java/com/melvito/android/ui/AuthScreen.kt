package com.melvito.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.melvito.android.R
import com.melvito.android.domain.Registration
import java.util.Locale

/**
 * Sign-in, registration and password recovery; the verification step while a challenge is open.
 * The server's development code is shown when it sends one.
 */
@Composable
fun AuthScreen(state: UiState, model: MemberViewModel) {
    var mode by rememberSaveable { mutableStateOf("sign-in") }
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var birthDate by rememberSaveable { mutableStateOf("") }
    var terms by rememberSaveable { mutableStateOf(false) }
    var marketing by rememberSaveable { mutableStateOf(false) }
    var code by rememberSaveable { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.welcome_title), style = MaterialTheme.typography.headlineLarge)
        Text(stringResource(R.string.welcome_body), color = warmGray)
        state.authNotice?.let { Text(stringResource(it), color = accent) }
        val challenge = state.challenge
        when {
            challenge != null -> {
                Text(stringResource(R.string.verify_email), style = MaterialTheme.typography.titleLarge)
                challenge.developmentCode?.let { Text("${stringResource(R.string.development)}: $it", color = warmGray) }
                Field(R.string.verification_code, code) { code = it }
                Button({ model.verify(code.trim()) }, enabled = !state.busy && code.isNotBlank()) { Text(stringResource(R.string.verify_email)) }
                TextButton({ model.resendVerification() }, enabled = !state.busy) { Text(stringResource(R.string.resend_verification)) }
                TextButton({ model.cancelVerification() }) { Text(stringResource(R.string.cancel)) }
            }
            mode == "register" -> {
                Field(R.string.display_name, name) { name = it }
                Field(R.string.email, email) { email = it }
                Field(R.string.password, password, secret = true) { password = it }
                Text(stringResource(R.string.password_rule), color = warmGray, style = MaterialTheme.typography.bodyMedium)
                Field(R.string.birthday, birthDate) { birthDate = it }
                LabelledCheckbox(stringResource(R.string.terms_acceptance), terms, !state.busy) { terms = it }
                LabelledCheckbox(stringResource(R.string.marketing_consent), marketing, !state.busy) { marketing = it }
                Button(
                    {
                        model.register(
                            Registration(name.trim(), email.trim(), password, birthDate.trim(), terms, marketing, Locale.getDefault().language),
                        )
                    },
                    enabled = !state.busy && terms,
                ) { Text(stringResource(R.string.begin)) }
                TextButton({ mode = "sign-in" }) { Text(stringResource(R.string.sign_in)) }
            }
            mode == "recovery" -> {
                Text(stringResource(R.string.reset_password), style = MaterialTheme.typography.titleLarge)
                Field(R.string.email, email) { email = it }
                Button({ model.requestRecovery(email.trim()) }, enabled = !state.busy) { Text(stringResource(R.string.request_recovery)) }
                Field(R.string.verification_code, code) { code = it }
                Field(R.string.new_password, password, secret = true) { password = it }
                Button({ model.confirmRecovery(email.trim(), code.trim(), password) }, enabled = !state.busy) {
                    Text(stringResource(R.string.reset_password))
                }
                TextButton({ mode = "sign-in" }) { Text(stringResource(R.string.sign_in)) }
            }
            else -> {
                Field(R.string.email, email) { email = it }
                Field(R.string.password, password, secret = true) { password = it }
                Button({ model.login(email.trim(), password) }, enabled = !state.busy) { Text(stringResource(R.string.sign_in)) }
                TextButton({ mode = "register" }) { Text(stringResource(R.string.begin)) }
                TextButton({ mode = "recovery" }) { Text(stringResource(R.string.forgot_password)) }
                TextButton({ model.signIn() }, enabled = !state.busy) { Text(stringResource(R.string.demo_sign_in)) }
                Text(stringResource(R.string.local_auth_note), color = warmGray, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

@Composable
private fun Field(label: Int, value: String, secret: Boolean = false, change: (String) -> Unit) {
    OutlinedTextField(
        value, change, Modifier.fillMaxWidth(), label = { Text(stringResource(label)) }, singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
    )
}

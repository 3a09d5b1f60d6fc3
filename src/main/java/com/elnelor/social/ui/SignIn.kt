/*
 * Builds the signed-out screens for login, registration and password reset on one scrolling page
 * frame, along with the phone country list and the phone joiner. Each screen owns its busy and
 * error states and sends its API call through launchForm. launchForm ignores a second run while
 * one is busy, clears the old error, and puts an ApiException's code into the error state that
 * ErrorText shows. Typed text meant to survive recreation uses rememberSaveable, while passwords,
 * busy and error use plain remember. Registration checks the repeated password and the permanence
 * box locally before any request is made.
 */
package com.elnelor.social.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.elnelor.social.R
import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.ApiException
import com.elnelor.social.data.AuthResponse
import com.elnelor.social.i18n.localizedString
import kotlinx.coroutines.launch

/** The phone countries the app offers: ISO code, dialling code and name. */
internal val PhoneCountries = listOf(
    Triple("TR", "+90", R.string.ui_turkiye_d15b21),
    Triple("BE", "+32", R.string.ui_belcika_2ae135),
    Triple("CY", "+357", R.string.ui_kibris_2ac325),
    Triple("SE", "+46", R.string.ui_isvec_0a3b61),
    Triple("CH", "+41", R.string.ui_isvicre_a3bd5c),
    Triple("GB", "+44", R.string.ui_birlesik_krallik_ccbf17),
)

/**
 * One phone value from a country code and a number as typed: the dialling code and the digits,
 * without a leading trunk zero. An empty number means no phone.
 */
fun joinPhone(country: String, number: String): String {
    // Non-digits are dropped before leading zeros are trimmed, so "(0532) 123" becomes "532123".
    // Input with no digits, or only zeros, yields an empty string with no dialling code.
    val digits = number.filter { it.isDigit() }.trimStart('0')
    if (digits.isEmpty()) return ""
    // An unknown country falls back to the first entry's dialling code. For example,
    // joinPhone("XX", "05") gives "+905".
    val code = PhoneCountries.firstOrNull { it.first == country }?.second ?: PhoneCountries.first().second
    return code + digits
}

/** The country chips of a phone field, under their label. */
@Composable
internal fun PhoneCountryPicker(country: MutableState<String>) {
    ComposableSingletonsAccountSettings.phoneCountryLabel()
    // The chips scroll sideways so that every country stays reachable on narrow screens. A chip
    // shows as selected when its ISO code equals country.value, and tapping it writes that code.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.horizontalScroll(rememberScrollState())) {
        PhoneCountries.forEach { (code, dial, name) ->
            FilterChip(
                selected = country.value == code,
                onClick = { country.value = code },
                label = { Text("${localizedString(name)} $dial") },
            )
        }
    }
}

/**
 * Frames each signed-out screen: the whole column scrolls, and the header shows a back button when
 * onBack is given or the app mark when it is null.
 */
@Composable
private fun SignedOutPage(title: Int, onBack: (() -> Unit)?, content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = FormSpacing,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (onBack != null) IconButton(onClick = onBack, content = ComposableSingletonsScreens.backIcon)
            else ElnelorMark(Modifier.padding(end = 12.dp).size(40.dp))
            Text(localizedString(title), style = MaterialTheme.typography.headlineMedium, color = navy)
        }
        content()
    }
}

/** Runs [block] once at a time, showing its ApiException code as the error; a 401 goes to [onUnauthorized] when one is given. */
internal fun launchForm(
    scope: kotlinx.coroutines.CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    onUnauthorized: (() -> Unit)? = null,
    block: suspend () -> Unit,
) {
    // Returning early while busy drops extra taps that arrive before recomposition has disabled
    // the button.
    if (busy.value) return
    // Busy is set and the old error is cleared synchronously, before the coroutine starts, so both
    // changes apply on the very next frame.
    busy.value = true
    error.value = null
    scope.launch {
        try {
            block()
        } catch (e: ApiException) {
            // Only ApiException is caught here, so any other exception escapes the coroutine,
            // though finally still clears busy. A 401 with no onUnauthorized is shown by its code
            // like any other failure.
            if (e.status == 401 && onUnauthorized != null) onUnauthorized() else error.value = e.code
        } finally {
            busy.value = false
        }
    }
}

@Composable
internal fun LoginScreen(api: ApiClient, onSignedIn: (AuthResponse) -> Unit, onRegister: () -> Unit, onForgot: () -> Unit) {
    // The identifier survives recreation, but the password lives only in memory.
    var identifier by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    SignedOutPage(R.string.login_title, onBack = null) {
        FormField(localizedString(R.string.identifier), identifier, { identifier = it }, keyboardType = KeyboardType.Email)
        FormField(localizedString(R.string.password), password, { password = it }, keyboardType = KeyboardType.Password, secret = true)
        ErrorText(error.value)
        // Enabled only with a non-blank identifier and a non-empty password. The identifier is
        // trimmed before login, while the password is sent exactly as typed.
        Button(
            onClick = { launchForm(scope, busy, error) { onSignedIn(api.login(identifier.trim(), password)) } },
            enabled = !busy.value && identifier.isNotBlank() && password.isNotEmpty(),
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsScreens.loginSubmitText,
        )
        TextButton(onClick = onForgot, content = ComposableSingletonsScreens.forgotPasswordText)
        TextButton(onClick = onRegister, content = ComposableSingletonsScreens.registerText)
    }
}

@Composable
internal fun RegisterScreen(api: ApiClient, onSignedIn: (AuthResponse) -> Unit, onBack: () -> Unit) {
    // The typed fields, the country pick and the permanence box survive recreation. Both password
    // fields, busy and error do not.
    val email = rememberSaveable { mutableStateOf("") }
    val username = rememberSaveable { mutableStateOf("") }
    val displayName = rememberSaveable { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    var repeat by remember { mutableStateOf("") }
    // The country defaults to the first list entry, TR, whose dialling code is +90.
    val country = rememberSaveable { mutableStateOf(PhoneCountries.first().first) }
    val phone = rememberSaveable { mutableStateOf("") }
    var permanent by rememberSaveable { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    SignedOutPage(R.string.register_title, onBack) {
        FormField(localizedString(R.string.email), email.value, { email.value = it }, keyboardType = KeyboardType.Email)
        FormField(
            localizedString(R.string.username), username.value, { username.value = it },
            hint = localizedString(R.string.ui_3_30_karakter_harfle_baslayan_kucuk__8198ff),
        )
        FormField(localizedString(R.string.display_name), displayName.value, { displayName.value = it })
        FormField(
            localizedString(R.string.password), password.value, { password.value = it },
            hint = localizedString(R.string.password_hint), keyboardType = KeyboardType.Password, secret = true,
        )
        FormField(localizedString(R.string.password_repeat), repeat, { repeat = it }, keyboardType = KeyboardType.Password, secret = true)
        PhoneCountryPicker(country)
        FormField(localizedString(R.string.phone_hint), phone.value, { phone.value = it }, keyboardType = KeyboardType.Phone)
        Row(
            Modifier.toggleable(value = permanent, role = Role.Checkbox, onValueChange = { permanent = it }),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(checked = permanent, onCheckedChange = null)
            // The label repeats the username as it is currently typed, so the box confirms that
            // exact name.
            Text(localizedString(R.string.ui_1_s_kalici_kullanici_adi_5285fb, username.value), color = inkSoft)
        }
        ErrorText(error.value)
        Button(
            onClick = {
                when {
                    // The local checks set error keys directly and send no request. The mismatch
                    // is tested first, so when both checks fail, only password_mismatch is shown.
                    password.value != repeat -> error.value = "password_mismatch"
                    !permanent -> error.value = "username_permanence_unconfirmed"
                    else -> launchForm(scope, busy, error) {
                        submitRegistration(api, onSignedIn, email, username, displayName, password, country, phone)
                    }
                }
            },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsScreens.createAccountText,
        )
        TextButton(onClick = onBack, content = ComposableSingletonsScreens.loginText)
    }
}

@Composable
internal fun ForgotScreen(api: ApiClient, onBack: () -> Unit) {
    var email by rememberSaveable { mutableStateOf("") }
    var sent by rememberSaveable { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    SignedOutPage(R.string.forgot_title, onBack) {
        // Once sent is true the form is replaced by the confirmation text. Because sent is
        // saveable, the form does not come back after recreation.
        if (sent) {
            Text(localizedString(R.string.forgot_sent), color = navy)
            return@SignedOutPage
        }
        Text(localizedString(R.string.forgot_lede), color = inkSoft)
        FormField(localizedString(R.string.email), email, { email = it }, keyboardType = KeyboardType.Email)
        ErrorText(error.value)
        // sent becomes true only after forgotPassword returns without throwing. An ApiException
        // keeps the form on screen with its error code, and the email is trimmed before sending.
        Button(
            onClick = { launchForm(scope, busy, error) { api.forgotPassword(email.trim()); sent = true } },
            enabled = !busy.value && email.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsScreens.sendLinkText,
        )
    }
}

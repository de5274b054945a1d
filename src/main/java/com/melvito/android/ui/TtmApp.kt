/*
 * Hosts the whole UI around one model state. TtmApp picks splash, sign-in or SignedIn from
 * restoring and member, and routes model effects, errors and export results to one snackbar host.
 * TabBar moves between the five bottom destinations while keeping each one's stack. SignedIn
 * creates the shared view models, starts loops that run only while the app is resumed, and
 * declares every route.
 */
package com.melvito.android.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.melvito.android.R
import com.melvito.android.TtmApplication
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch

/** The bottom destinations, in bar order, with their labels. */
private val tabs = listOf(
    "discover" to R.string.discover,
    "saved" to R.string.saved,
    "inbox" to R.string.inbox_title,
    "wallet" to R.string.wallet,
    "settings" to R.string.settings_title,
)

/**
 * The app's root: splash while the stored session is restored, sign-in without a member, and the
 * navigation graph once signed in. Effects, errors and notices end in one snackbar.
 */
@Composable
fun TtmApp(model: MemberViewModel) {
    val state by model.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // A member who is still being restored does not count, so the tab bar and graph wait until
    // restoring ends.
    val signedIn = state.member != null && !state.restoring
    // Each sign-in starts on discover with a back stack of its own, not the one the last member left.
    val navigation = key(signedIn) { rememberNavController() }
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Holds the export payload for the picker's result callback; the callback reads and clears it,
    // so each payload is written at most once.
    val exportData = remember { mutableStateOf<String?>(null) }
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        val data = exportData.value
        exportData.value = null
        // A cancelled picker (null URI) or a missing payload writes nothing. Otherwise the write
        // and its notice run in the composition scope, so they outlive this callback.
        if (uri != null && data != null) scope.launch { exportAndNotify(snackbar, context, uri, data) }
    }
    // Not restarted with a new sign-in's navigation, so a notice that comes with it stays up.
    val currentNavigation by rememberUpdatedState(navigation)
    // One collector lives for the model's lifetime. Each effect gets a fresh EffectCollector,
    // built with whatever controller currentNavigation holds at that moment.
    LaunchedEffect(model) { model.effects.collect { EffectCollector(currentNavigation, snackbar, exportLauncher, exportData).emit(it) } }
    // Trace: error becomes "X", and the effect clears it to null and shows "X". The null restarts
    // the effect, which then does nothing. A later "X" is again a change from null, so it shows
    // again.
    LaunchedEffect(state.error) {
        state.error?.let {
            model.clearError()
            // Outside this effect, which clearing the error restarts, so the snackbar stays up.
            scope.launch { snackbar.showSnackbar(it) }
        }
    }
    // The call coordinator only lets the camera start while the app is in front.
    LaunchedEffect(lifecycle) {
        // The block starts on each resume and is cancelled on pause. awaitCancellation holds it
        // open and the finally clause resets the flag, so the flag is true exactly while resumed.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            model.calls.setAppForeground(true)
            try { awaitCancellation() } finally { model.calls.setAppForeground(false) }
        }
    }
    // The bottom bar appears only once signedIn is true, and the Scaffold padding keeps the
    // content clear of it.
    Scaffold(
        snackbarHost = { SnackbarHost(snackbar) },
        bottomBar = { if (signedIn) TabBar(navigation) },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Order matters: restoring is checked first, so a member already known during restore
            // still sees the splash, not the graph.
            when {
                state.restoring -> SplashScreen()
                state.member == null -> AuthScreen(state, model)
                else -> SignedIn(model, navigation, snackbar)
            }
        }
    }
}

@Composable
private fun SplashScreen() {
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(stringResource(R.string.app_name), style = MaterialTheme.typography.displayLarge)
                CircularProgressIndicator()
            }
        }
    }
}

@Composable
private fun TabBar(navigation: NavHostController) {
    // This is the destination's route pattern, matched against the literal tab routes, so on a
    // screen like profile/{id} no tab is highlighted.
    val route = navigation.currentBackStackEntryAsState().value?.destination?.route
    NavigationBar {
        tabs.forEach { (tab, label) ->
            NavigationBarItem(
                selected = route == tab,
                onClick = {
                    navigation.navigate(tab) {
                        // Pops back to the start destination and saves the popped state, so tabs
                        // don't stack up. restoreState brings back a tab's saved stack, and
                        // launchSingleTop stops a second copy when the current tab is tapped
                        // again.
                        popUpTo(navigation.graph.findStartDestination().id) { saveState = true }
                        launchSingleTop = true
                        restoreState = true
                    }
                },
                icon = {},
                label = { Text(stringResource(label)) },
            )
        }
    }
}

/**
 * Everything a signed-in member reaches. The loops run only while the app is resumed; the route
 * pattern (not the filled route) drives [pollRoute].
 */
@Composable
private fun SignedIn(model: MemberViewModel, navigation: NavHostController, snackbar: SnackbarHostState) {
    val state by model.state.collectAsStateWithLifecycle()
    // Assumes the application is a TtmApplication; any other application class makes this cast
    // throw.
    val app = LocalContext.current.applicationContext as TtmApplication
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val memberId = state.member?.id
    // SignedIn sits outside the NavHost, so these view models belong to the surrounding owner and
    // are shared by every route that receives them.
    val paid: PaidAppointmentsViewModel = viewModel(factory = PaidAppointmentsViewModel.Factory(app, model))
    val credits: RestrictedCreditsViewModel = viewModel(factory = RestrictedCreditsViewModel.Factory(app, model))
    // Call open requests become navigation on this controller. Like the effects below, it starts
    // again each time SignedIn enters composition.
    LaunchedEffect(model) { model.calls.openRequests.collect(NavigateCollector(navigation)) }
    LaunchedEffect(paid) { paid.effects.collect(PaidAppointmentEffectCollector(navigation)) }
    // This loop and the next are keyed on memberId, so a different member restarts them, and
    // leaving the resumed state cancels them until the next resume.
    LaunchedEffect(memberId, lifecycle) { lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { refreshLoop(model) } }
    LaunchedEffect(memberId, lifecycle) { lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { placementForegroundLoop(model) } }
    LaunchedEffect(paid, lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Marks the paid-appointments model as foreground only while resumed, resetting it in
            // finally as TtmApp does for calls.
            paid.setForeground(true)
            try { awaitCancellation() } finally { paid.setForeground(false) }
        }
    }
    val route = navigation.currentBackStackEntryAsState().value?.destination?.route
    // Each route change cancels the running poll and starts one for the new pattern. A null route,
    // before any destination is set, polls nothing.
    LaunchedEffect(route, lifecycle) { route?.let { lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { pollRoute(model, it) } } }
    val pending by app.container.pendingConversation.collectAsStateWithLifecycle()
    // The pending value is cleared before opening, so a conversation opens once even though
    // clearing restarts this effect with null.
    LaunchedEffect(pending, memberId) {
        pending?.let {
            app.container.pendingConversation.value = null
            model.openConversation(it)
        }
    }
    // Screens navigate through this; launchSingleTop stops a route already on top from being
    // pushed again.
    val navigate: (String) -> Unit = { navigation.navigate(it) { launchSingleTop = true } }
    Column(Modifier.fillMaxSize()) {
        // The banner sits above the graph in the same column, taking space from every route.
        IncomingCallBanner(model, snackbar)
        NavHost(navigation, startDestination = "discover", modifier = Modifier.fillMaxSize()) {
            composable("discover") { DiscoverScreen(state, model, navigate) }
            composable("saved") { SavedScreen(state, model, navigate) }
            // Path arguments fall back to an empty string when absent, here and in the other
            // routes that use orEmpty.
            composable("profile/{id}") { entry ->
                val id = entry.arguments?.getString("id").orEmpty()
                ProfileScreen(id, state, model, snackbar)
            }
            composable("inbox") { InboxScreen(state, model, navigate) }
            composable("chat/{id}") { entry ->
                ChatScreen(entry.arguments?.getString("id").orEmpty(), state, model, navigate, snackbar)
            }
            composable("me") { EditProfileScreen(state, model, navigate) }
            composable("photos") { PhotosScreen(state, model) }
            composable("album-access") { AlbumAccessScreen(model) }
            composable("wallet") { WalletScreen(state, model, navigate) }
            composable("settings") { SettingsScreen(model, navigate) }
            composable("activity/{kind}") { entry ->
                ActivityScreen(entry.arguments?.getString("kind").orEmpty(), state, model, navigate)
            }
            composable("preferences") { PreferencesScreen(model) }
            composable("subscriptions") { RewardsScreen(model, subscriptions = true) }
            composable("referrals") { ReferralsScreen(model) }
            // The conversation id is a query argument and reaches GiftsScreen as null when the
            // entry has none, not as an empty string.
            composable("gifts?conversationId={conversationId}") { entry ->
                GiftsScreen(model, entry.arguments?.getString("conversationId"))
            }
            composable("earnings") { EarningsScreen(model) }
            composable("placements") { PlacementsScreen(model) }
            composable("reinvestment") { ReinvestmentScreen(credits) { navigate("placements") } }
            composable("bundles") { BundleAwardsScreen(credits) { navigate("placements") } }
            composable("appointments") { AppointmentsScreen(model, navigate) }
            composable("availability") { AvailabilityScreen(model) }
            composable("book/{id}") { entry ->
                BookAppointmentScreen(entry.arguments?.getString("id").orEmpty(), model) { navigate("availability") }
            }
            // Choosing a case opens service-case/{id}; the case screen's callback leads on to
            // introductions.
            composable("services") { MemberServicesScreen(model) { navigate("service-case/$it") } }
            composable("service-case/{id}") { entry ->
                MemberServiceCaseScreen(entry.arguments?.getString("id").orEmpty(), model) { navigate("activity/introductions") }
            }
            composable("call-history") { CallHistoryScreen(model) }
            composable("translation") { TranslationSettingsScreen(model) }
            composable("language") { LanguageScreen() }
            composable("notifications") { PushSettingsScreen() }
            composable("call") { CallScreen(model, snackbar) }
            composable("paid-appointments") { PaidAppointmentsScreen(paid, navigate) }
            composable("paid-appointment/{id}") { entry ->
                PaidAppointmentScreen(entry.arguments?.getString("id").orEmpty(), paid, model, snackbar)
            }
        }
    }
}

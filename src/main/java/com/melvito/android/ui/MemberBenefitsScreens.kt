/*
 * Renders the member rewards screen in one of two modes, subscriptions or referrals, from the
 * state held by MemberViewModel. RewardsScreen collects that state with lifecycle awareness, asks
 * the model to load rewards and refresh features on entering composition, and builds one
 * LazyColumn whose rows depend on the mode and on whether rewards have loaded. In subscription
 * mode each provider membership is described, with MembershipCancellationFacts covering its
 * cancellation state, followed by legacy subscription records. Timestamps are shown only up to
 * their first 'T'; a value with no 'T' is shown whole.
 */
package com.melvito.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melvito.android.R
import com.melvito.android.domain.ProviderMembership
import com.melvito.android.domain.ReferralRecord
import com.melvito.android.domain.SubscriptionRecord

@Composable
fun RewardsScreen(model: MemberViewModel, subscriptions: Boolean) {
  val state by model.state.collectAsStateWithLifecycle()
  // Keyed on Unit, so the loads run once each time the screen enters composition, not again when
  // subscriptions changes.
  LaunchedEffect(Unit) {
    model.loadRewards()
    model.refreshFeatures()
  }
  val rewards = state.rewards
  LazyColumn(contentPadding = PaddingValues(24.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
    item {
      Text(
        stringResource(if (subscriptions) R.string.subscriptions else R.string.referrals),
        style = MaterialTheme.typography.headlineLarge,
      )
    }
    if (subscriptions) {
      // Placed before the rewards null check so the access panel appears while rewards are still
      // loading; its retry reloads both rewards and features.
      item { AdvancedAccessPanel(state.features, state.busy, { model.loadRewards(); model.refreshFeatures() }) }
    }
    // The rest of the list needs loaded rewards.
    if (rewards == null) return@LazyColumn
    item {
      Text(
        stringResource(
          if (subscriptions) R.string.subscriptions_body else R.string.referrals_body,
        ),
        color = warmGray,
        style = MaterialTheme.typography.bodyMedium,
      )
    }
    if (subscriptions) {
      item {
        Text(
          stringResource(R.string.provider_memberships_body),
          color = warmGray,
          style = MaterialTheme.typography.bodyMedium,
        )
      }
      // A null list means memberships are not known yet and shows a skeleton, while an empty list
      // shows explanatory text; the items call below uses orEmpty, so null adds no rows.
      if (rewards.providerMemberships == null) {
        item { SkeletonPanel() }
      } else if (rewards.providerMemberships.isEmpty()) {
        item {
          Text(
            stringResource(R.string.provider_memberships_empty),
            color = warmGray,
            style = MaterialTheme.typography.bodyMedium,
          )
        }
      }
      // Keys must be unique across the whole LazyColumn, and the prefix keeps order ids apart from
      // the subscription ids used as keys further down.
      items(
        items = rewards.providerMemberships.orEmpty(),
        key = { "provider-" + it.orderId },
      ) { membership ->
        Panel {
          // Any status other than the three named ones, including unexpected strings, is shown as
          // a problem.
          Text(
            when (membership.status) {
              "active" -> stringResource(R.string.provider_membership_status_active)
              "receiptPending" -> stringResource(R.string.provider_membership_status_receipt_pending)
              "entitlementPending" -> stringResource(R.string.provider_membership_status_entitlement_pending)
              else -> stringResource(R.string.provider_membership_status_problem)
            },
            color = warmGray,
          )
          val expiresOn = membership.periodEnd
          if (!expiresOn.isNullOrBlank()) {
            Text(
              stringResource(
                R.string.provider_membership_expires,
                expiresOn.substringBefore('T'),
              ),
              color = warmGray,
            )
          }
          // The flag is a nullable Boolean; only an explicit false shows renewal as on, while true
          // or null show it as off.
          Text(
            stringResource(
              if (membership.cancellationAtPeriodEnd == false) R.string.provider_membership_auto_renewal_on
              else R.string.provider_membership_auto_renewal_off,
            ),
            color = warmGray,
          )
          MembershipCancellationFacts(membership)
          val status = membership.status
          // Uses the same four-way split as the status label, so the advice always matches the
          // status shown above it.
          val actionResource = when {
            status == "active" -> R.string.provider_membership_action_settings
            status == "receiptPending" -> R.string.provider_membership_action_restart
            status == "entitlementPending" -> R.string.provider_membership_action_wait
            else -> R.string.provider_membership_action_sign_in
          }
          Text(stringResource(actionResource), color = warmGray)
        }
      }
      // The sandbox note is shown only when there are legacy records for it to qualify.
      if (rewards.sandbox && rewards.subscriptions.isNotEmpty()) {
        item {
          Text(
            stringResource(R.string.legacy_reward_access_sandbox),
            color = warmGray,
            style = MaterialTheme.typography.bodyMedium,
          )
        }
      }
      items(
        items = rewards.subscriptions,
        key = SubscriptionRecord::id,
      ) { record ->
        Panel {
          Text(stringResource(R.string.subscription_status, record.status), color = warmGray)
          Text(
            stringResource(
              R.string.billing_period,
              record.periodStart.substringBefore('T'),
              record.periodEnd.substringBefore('T'),
            ),
            color = warmGray,
          )
          /**
           * A record that does not auto-renew is read as having a cancellation scheduled.
           */
          Text(
            stringResource(
              if (!record.autoRenew) R.string.subscription_cancel_scheduled
              else R.string.subscription_cancel_none,
            ),
            color = warmGray,
          )
          Text(
            stringResource(
              if (record.refundEligible) R.string.subscription_refund_available
              else R.string.subscription_refund_unavailable,
            ),
            color = warmGray,
          )
          /**
           * Only active or trialing records get the identity proof action text.
           */
          Text(
            stringResource(
              if (record.status == "active" || record.status == "trialing") R.string.subscription_actions_identity_proof
              else R.string.subscription_actions_inactive,
            ),
            color = warmGray,
          )
        }
      }
    } else {
      if (rewards.referrals.isEmpty()) {
        item {
          Text(
            stringResource(R.string.referrals_empty),
            color = warmGray,
            style = MaterialTheme.typography.bodyMedium,
          )
        }
      }
      items(
        items = rewards.referrals,
        key = ReferralRecord::id,
      ) { referral ->
        Panel {
          Text(stringResource(R.string.referral_status, referral.status), color = warmGray)
          // Each referral counts toward a target of one, so the arguments are 1 and 1 once
          // qualifiedAt is set and 0 and 1 before.
          Text(
            stringResource(R.string.referral_count, if (referral.qualifiedAt != null) 1 else 0, 1),
            color = warmGray,
          )
        }
      }
    }
  }
}

/**
 * Shows the scheduled stop date when one exists; the elvis fallback runs only when
 * scheduledCancellationAt is null, because Text returns Unit, which is non-null.
 */
@Composable
fun MembershipCancellationFacts(membership: ProviderMembership) {
  membership.scheduledCancellationAt?.let {
    Text(
      stringResource(R.string.membership_scheduled_stop, it.substringBefore('T')),
      color = warmGray,
    )
  } ?: Text(
    stringResource(
      when {
        membership.cancellationAtPeriodEnd == true ->
          R.string.membership_cancellation_scheduled
        // Reporting "not scheduled" needs both a known schedule and an explicit false; for
        // example, false with scheduledCancellationKnown unset falls to the unknown text.
        membership.scheduledCancellationKnown &&
          membership.cancellationAtPeriodEnd == false ->
          R.string.membership_cancellation_not_scheduled
        else -> R.string.membership_cancellation_unknown
      },
    ),
    color = warmGray,
  )
  // Shown independently of the facts above, so a membership can list both a scheduled stop and an
  // actual cancellation time.
  membership.cancelledAt?.let {
    Text(
      stringResource(R.string.membership_cancellation_timestamp, it.substringBefore('T')),
      color = warmGray,
    )
  }
}

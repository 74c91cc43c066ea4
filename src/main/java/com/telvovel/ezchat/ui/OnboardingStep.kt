/*
 * Names the four onboarding stages, from disclosure through the limits step.
 */
package com.telvovel.ezchat.ui

enum class OnboardingStep { DISCLOSURE, NOTIFICATION_ACCESS, DEFAULT_SMS, LIMITS }

package fr.pelneren.boiteautobyblocmoteur.ui

/** The tutorial's steps, in the order nextOnboardingStep walks them. */
enum class OnboardingStep { VIDEO, RESTRICTED_SETTINGS, NOTIFICATIONS, USAGE_STATS, OVERLAY, INSTALL_APPS, COMPLETED }

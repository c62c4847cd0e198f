package com.taldadex.expenses

/**
 * Labels match the constant names; the enum is private to this file.
 */
private enum class Tab(val label: String) { Home("Home"), History("History"), Settings("Settings") }

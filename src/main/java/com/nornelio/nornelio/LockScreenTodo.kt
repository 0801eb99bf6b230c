package com.nornelio.nornelio

data class LockScreenTodo(val id: String, val title: String, val time: String)

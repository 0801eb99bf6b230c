package com.nornelio.nornelio

package com.jalvitia.shared

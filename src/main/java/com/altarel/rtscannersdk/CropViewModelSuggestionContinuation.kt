package com.altarel.rtscannersdk

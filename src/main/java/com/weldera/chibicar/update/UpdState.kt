package com.weldera.chibicar.update

/** Self-update progress; each name but IDLE has its text under `upd_st_<NAME>`. */
enum class UpdState { IDLE, NEED_PERMISSION, DOWNLOADING, DOWNLOAD_ERROR, HASH_BAD, SIGN_BAD, INSTALLING }

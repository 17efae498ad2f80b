package zalleria

interface ZalleRiaStatus {
    val isAvailable: Boolean
    val count: Int
}

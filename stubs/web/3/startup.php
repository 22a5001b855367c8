{
	"package_version": "1",
	"dashboard_active": 0,
	"review_url": "market://details?id=com.telvator.doriangraygoogfull"
}

-- An SMS launch (arg[1] is the message, arg[-1] no event code) runs in the single-activity
-- player (AndroidLuaJPlayer), which shows the paint surface; any other start opens the home screen.
if type(arg[1]) == "string" and arg[-1] == nil then
	device.screen[1].setroot(paint.fill(0x013369))
else
	ui.loadshow("home", function(ok, bundle) home = bundle end)
end

ui.loadshow("home", function(ok, bundle) end)

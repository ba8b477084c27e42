* H2O: starts a local cluster from target/h2o.jar, uploads examples/cars.csv, lists it,
* brings it back into the dataset, then stops the cluster
local h2ojar target/h2o.jar
local h2oport 54321
local h2omaxmem 2g
javacall com.fendanex.h2o.StH2O init
local upfile examples/cars.csv
local destframe cars
local header 1
local current current
javacall com.fendanex.h2o.StH2O uploadfr
javacall com.fendanex.h2o.StH2O describefr
local case preserve
javacall com.fendanex.h2o.StH2O getfr
list
local force force
javacall com.fendanex.h2o.StH2O shutdown

* H2O models: a GBM on examples/loans.csv, its metrics, variable importance and predictions
local h2ojar target/h2o.jar
local h2oport 54321
local h2omaxmem 2g
javacall com.fendanex.h2o.StH2O init
local upfile examples/loans.csv
local destframe loans
local header 1
local current current
javacall com.fendanex.h2o.StH2O uploadfr
local response default
local predictors income debt region
local ntrees 20
local seed 1
javacall com.fendanex.h2o.StH2O doGBM
ereturn list
local train train
javacall com.fendanex.h2o.StH2O doEstatMetrics
return list
local top 3
javacall com.fendanex.h2o.StH2O doPlotVarImp
macro list
local preds phat
local pr pr
javacall com.fendanex.h2o.StH2O doPredict
local lhs in 1/5
local abbreviate 8
javacall com.fendanex.h2o.StH2O listfr
local force force
javacall com.fendanex.h2o.StH2O shutdown

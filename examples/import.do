* Delimited-text import: reads examples/cars.csv into the dataset
local j_filename examples/cars.csv
local j_firstrow auto
javacall com.fendanex.plugins.imports.StImportDelimited main
list
return list

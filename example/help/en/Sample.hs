<?xml version="1.0" encoding="UTF-8"?>
<helpset version="2.0">
  <title>Sample Help</title>
  <maps>
    <homeID>intro</homeID>
    <mapref location="Map.jhm"/>
  </maps>
</helpset>
